/*
 * Single app-wide dialog manager. Loading spinners, prompts, input forms and HUD tips all go
 * through createDialog, which first calls close(), so only one dialog exists at a time. Load and
 * HUD dialogs post a timeout to the main-thread Handler that reports onLuDialogTimeOut. close()
 * cancels that timeout and dismisses the dialog. Button taps only report to the callback, and the
 * caller decides when to call close(). Input rows are kept after closing so that getIptStrs can
 * read them.
 */
package mykj.ks380.com.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import mykj.ks380.com.R;

/*
 * 全局共用的对话框: 加载框, 提示框, 输入框, HUD 提示. 同一时间只显示一个, 显示新的会先关闭旧的.
 * 每个回调都带上显示时传入的对话框 id.
 */
public class LuDialog {

    /**
     * Every method receives the dialogId that was passed when the dialog was shown, so one
     * callback can tell several dialogs apart.
     */
    public interface LuDialogCallback {
        public void onLuDialogDismiss(int dialotid);
        public void onLuDialogTimeOut(int dialotid);
        public void onLuDialogCancel(int dialotid);
        public void onLuDialogCommit(int dialotid);
        public void onLuDialogManuleCancel(int dialotid);
        public void onlxDialotChose(int dialotid, Map.Entry<String, Integer> item);
    }

    // 输入框一行的信息
    public static class IptInFo {
        public LuInputView.Type type;
        public String placeholder;
        public String text;

        public IptInFo(LuInputView.Type type, String placeholder, String text) {
            this.type = type;
            this.placeholder = placeholder;
            this.text = text;
        }
    }

    private static final String TAG = "LuDialog";
    private static LuDialog g_instance = null;

    private Dialog mDialog = null;
    private TextView mLoadTipTextView = null;
    /**
     * Replaced on each showIpt, so it only ever holds the latest input dialog's rows.
     */
    private List<LuInputView> mIptViews = new ArrayList<LuInputView>();
    /**
     * Tied to the main looper, so timeouts always run on the UI thread whatever thread scheduled
     * them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a timeout is pending. stopTimer uses it to cancel that timeout.
     */
    private Runnable mTimeoutRunnable = null;

    public static synchronized LuDialog getInstance() {
        if (g_instance == null) {
            g_instance = new LuDialog();
        }
        return g_instance;
    }

    private LuDialog() {
    }

    /**
     * 加载框: 转圈和文字, text 为 null 时显示默认文字. timeout 毫秒后回调 onLuDialogTimeOut(dialogId).
     */
    public void showLoad(Context context, LuDialogCallback callback, int dialogId, long timeout, String text) {
        // The text view is stored so that setLoadTipText can change the wording while loading is
        // in progress.
        View view = createDialog(context, R.layout.lu_dialog_load);
        mLoadTipTextView = (TextView) view.findViewById(R.id.lu_dialog_load_text);
        mLoadTipTextView.setText(text != null ? text : context.getString(R.string.lu_fw_loading));
        showDialog(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Scheduled after show. Unlike a prompt, a loading dialog can end by itself through the
        // timeout.
        startTimer(callback, dialogId, timeout);
    }

    public void setLoadTipText(String text) {
        if (mLoadTipTextView != null) {
            mLoadTipTextView.setText(text);
        }
    }

    public void showPrompt(Context context, LuDialogCallback callback, int dialogId, String text) {
        showPrompt(context, callback, dialogId, context.getString(R.string.lu_fw_prompt_title), text,
                context.getString(R.string.lu_fw_cancel), context.getString(R.string.lu_fw_ok));
    }

    public void showPrompt(Context context, LuDialogCallback callback, int dialogId, String title, String text, String cancelText, String okText) {
        createPrompt(context, callback, dialogId, title, text, cancelText, okText);
        showDialog(promptWidth(context));
    }

    // 只有确定按钮的提示框
    public void showPromptOk(Context context, LuDialogCallback callback, int dialogId, String text) {
        createPrompt(context, callback, dialogId, context.getString(R.string.lu_fw_prompt_title), text,
                null, context.getString(R.string.lu_fw_ok));
        showDialog(promptWidth(context));
    }

    /**
     * 输入框: 每个 IptInFo 一行 LuInputView, 确定后用 getIptStrs() 按顺序取各行文字.
     * bHideCancel 为 true 时只有确定按钮.
     */
    public void showIpt(Context context, LuDialogCallback callback, int dialogId, String title, boolean bHideCancel, List<IptInFo> iptList) {
        View view = createPrompt(context, callback, dialogId, title, null,
                bHideCancel ? null : context.getString(R.string.lu_fw_cancel), context.getString(R.string.lu_fw_ok));
        LinearLayout container = (LinearLayout) view.findViewById(R.id.lu_dialog_input_container);
        container.setVisibility(View.VISIBLE);
        int margin = dp(context, 8);
        // A fresh list is used, so rows from an earlier input dialog are never returned by
        // getIptStrs.
        mIptViews = new ArrayList<LuInputView>();
        for (IptInFo info : iptList) {
            LuInputView iptView = new LuInputView(context, info.type, info.placeholder, info.text);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = margin;
            container.addView(iptView, params);
            mIptViews.add(iptView);
        }
        if (mIptViews.size() > 0) {
            // The first row takes focus, so typing starts there.
            mIptViews.get(0).requestFocus();
        }
        showDialog(promptWidth(context));
    }

    // 最近一个输入框各行的文字, 关闭后仍可读取
    public List<String> getIptStrs() {
        List<String> strs = new ArrayList<String>();
        for (LuInputView iptView : mIptViews) {
            strs.add(iptView.getText().toString());
        }
        return strs;
    }

    /**
     * HUD 提示: 只有文字, timeout 毫秒后回调 onLuDialogTimeOut(dialogId).
     */
    public void showHudTip(Context context, LuDialogCallback callback, int dialogId, long timeout, String text) {
        View view = createDialog(context, R.layout.lu_dialog_hud);
        ((TextView) view.findViewById(R.id.lu_dialog_hud_text)).setText(text);
        // HUD tips leave the screen behind them undimmed.
        mDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        showDialog(ViewGroup.LayoutParams.WRAP_CONTENT);
        startTimer(callback, dialogId, timeout);
    }

    // 关闭正在显示的对话框, 并取消未到的超时
    public void close() {
        // The timeout is cancelled first, so a dialog closed early never reports
        // onLuDialogTimeOut.
        stopTimer();
        if (mDialog != null) {
            // dismiss can throw if the owning window has already gone. The error is logged so
            // close() still clears the state.
            try {
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            } catch (Exception e) {
                Log.w(TAG, "close dialog: " + e.getMessage());
            }
            mDialog = null;
        }
        // Cleared so setLoadTipText does nothing once the loading dialog has gone.
        mLoadTipTextView = null;
    }

    private View createDialog(Context context, int layoutId) {
        // Closing here is what keeps a single dialog on screen, and it cancels the old dialog's
        // timeout as well.
        close();
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(context).inflate(layoutId, null);
        mDialog.setContentView(view);
        // Back and outside touches do nothing. Buttons, timeouts or close() are the only ways to
        // end a dialog.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        // A transparent window lets the layout's own background define the dialog's shape.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }

    // cancelText 为 null 时不显示取消按钮
    private View createPrompt(Context context, final LuDialogCallback callback, final int dialogId,
                              String title, String text, String cancelText, String okText) {
        View view = createDialog(context, R.layout.lu_dialog_prompt);
        TextView titleView = (TextView) view.findViewById(R.id.lu_dialog_title);
        TextView messageView = (TextView) view.findViewById(R.id.lu_dialog_message);
        Button cancelBtn = (Button) view.findViewById(R.id.lu_dialog_cancel_btn);
        Button okBtn = (Button) view.findViewById(R.id.lu_dialog_ok_btn);

        if (title != null && title.length() > 0) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (text != null) {
            messageView.setText(text);
        } else {
            messageView.setVisibility(View.GONE);
        }
        if (cancelText != null) {
            cancelBtn.setText(cancelText);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the callback is reported, and the dialog stays open until close() is
                    // called.
                    callback.onLuDialogCancel(dialogId);
                }
            });
        } else {
            cancelBtn.setVisibility(View.GONE);
            view.findViewById(R.id.lu_dialog_btn_line).setVisibility(View.GONE);
        }
        okBtn.setText(okText);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onLuDialogCommit(dialogId);
            }
        });
        return view;
    }

    private void showDialog(int width) {
        // The width is applied once the dialog is shown, so it takes effect on the shown window.
        mDialog.show();
        mDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void startTimer(final LuDialogCallback callback, final int dialogId, long timeout) {
        mTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Cleared before the callback, so a close() called from inside the callback does
                // not try to remove the runnable that is already running.
                mTimeoutRunnable = null;
                callback.onLuDialogTimeOut(dialogId);
            }
        };
        mHandler.postDelayed(mTimeoutRunnable, timeout);
    }

    private void stopTimer() {
        if (mTimeoutRunnable != null) {
            mHandler.removeCallbacks(mTimeoutRunnable);
            mTimeoutRunnable = null;
        }
    }

    private int promptWidth(Context context) {
        // 80% of the screen width, for example 1080 pixels gives 864.
        return (int) (context.getResources().getDisplayMetrics().widthPixels * 0.8);
    }

    private int dp(Context context, int value) {
        // Converts dp to pixels. For example, 8 dp at density 2 gives 16 pixels.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
