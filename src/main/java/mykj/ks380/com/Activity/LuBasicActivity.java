/*
 * Base for the app's screens. It puts LuActionBar into the support action bar as a custom view and
 * routes back presses and bar callbacks through willReturnBack. It also moves worker-thread
 * results onto the main thread. Subclasses post Messages to mUIHandler and override handleMessage.
 * For LuDialog callbacks, they handle their own dialog ids and call super for the rest, which
 * closes the dialog.
 */
package mykj.ks380.com.Activity;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Map;

import mykj.ks380.com.View.LuActionBar;
import mykj.ks380.com.View.LuDialog;

/*
 * Activity 窗体的基类: 自定义标题栏, 共用对话框, UI 线程消息
 */
public class LuBasicActivity extends AppCompatActivity implements LuDialog.LuDialogCallback, LuActionBar.LuActionBarCallback {

    /**
     * The simple name of the runtime subclass, so log lines name the actual screen.
     */
    public String TAG = getClass().getSimpleName();
    public Context m_context = this;
    public Object mActionBar = null;
    public LuDialog mDialog = LuDialog.getInstance();
    // 发到这里的消息交给 handleMessage(Message) 处理
    public Handler mUIHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Handler is bound to the main Looper, so a subclass's handleMessage runs on the
            // UI thread whichever thread sent the message.
            LuBasicActivity.this.handleMessage(msg);
        }
    };
    // 第一次 onResume 之前为 true
    protected boolean mIsFirstAppear = true;
    private Toast mToast = null;

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Cleared only after the resume completes, so during the first onResume subclasses still
        // see it true.
        mIsFirstAppear = false;
    }

    /**
     * 显示自定义标题栏: 标题, 返回按钮显示, 右侧按钮隐藏
     */
    public void applayCustomActionBar(String title) {
        LuActionBar actionBar = (LuActionBar) mActionBar;
        // The bar is created and attached only on the first call; later calls only reset its title
        // and buttons.
        if (actionBar == null) {
            actionBar = new LuActionBar(this, this);
            mActionBar = actionBar;
            ActionBar supportBar = getSupportActionBar();
            if (supportBar != null) {
                supportBar.setDisplayShowHomeEnabled(false);
                supportBar.setDisplayHomeAsUpEnabled(false);
                supportBar.setDisplayShowTitleEnabled(false);
                supportBar.setDisplayShowCustomEnabled(true);
                supportBar.setCustomView(actionBar, new ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ViewParent parent = actionBar.getParent();
                // Without this a Toolbar parent keeps its default start inset, and the custom bar
                // would not reach the left edge.
                if (parent instanceof Toolbar) {
                    ((Toolbar) parent).setContentInsetsAbsolute(0, 0);
                }
            } else {
                Log.w(TAG, "no support action bar in this theme");
            }
        }
        actionBar.setTitle(title);
        // Every call shows the left button and hides the right one, so a subclass that wants
        // otherwise must change them after this call.
        actionBar.showNormalLeftBtn(true);
        actionBar.showNormalRightBtn(false);
    }

    public void hideActionBar(boolean hide) {
        ActionBar supportBar = getSupportActionBar();
        if (supportBar != null) {
            if (hide) {
                supportBar.hide();
            } else {
                supportBar.show();
            }
        }
    }

    // 设备事件等工作线程也会调用, 提示放到 UI 线程显示
    public void showMessage(final Context context, final String msg) {
        // Null or empty text shows nothing.
        if ((context != null) && (msg != null) && (!msg.equals(""))) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The previous toast is cancelled first, so quick messages replace each other
                    // instead of queuing up.
                    if (mToast != null) {
                        mToast.cancel();
                        mToast = null;
                    }
                    mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                    mToast.show();
                }
            });
        }
    }

    public void setupSubviews() {
    }

    public void handleMessage(Message msg) {
    }

    // 本类不运行定时器, 子类可覆盖
    public void stopTimer() {
    }

    @Override
    public void onBackPressed() {
        // Back goes through willReturnBack so the hardware key and the bar's back button act alike
        // and subclasses override one method.
        willReturnBack();
    }

    //LuActionBarCallback
    @Override
    public void willReturnBack() {
        finish();
    }

    //LuActionBarCallback
    @Override
    public void willEnterEditMode(boolean enter) {
    }

    //LuActionBarCallback
    @Override
    public void willSelectAll(boolean selectall) {
    }

    //LuDialogCallback
    @Override
    public void onLuDialogDismiss(int dialotid) {
        Log.d(TAG, "onLuDialogDismiss");
    }

    //LuDialogCallback
    @Override
    public void onLuDialogTimeOut(int dialotid) {
        Log.d(TAG, "onLuDialogTimeOut");
        // Timeout, cancel, commit and choice all just close the dialog here; subclasses add their
        // own handling and fall back to these.
        mDialog.close();
    }

    //LuDialogCallback
    @Override
    public void onLuDialogCancel(int dialotid) {
        Log.d(TAG, "onLuDialogCancel");
        mDialog.close();
    }

    //LuDialogCallback
    @Override
    public void onLuDialogCommit(int dialotid) {
        Log.d(TAG, "onLuDialogCommit");
        mDialog.close();
    }

    //LuDialogCallback
    @Override
    public void onLuDialogManuleCancel(int dialotid) {
    }

    //LuDialogCallback
    @Override
    public void onlxDialotChose(int dialotid, Map.Entry<String, Integer> item) {
        Log.d(TAG, "onlxDialotChose");
        mDialog.close();
    }
}
