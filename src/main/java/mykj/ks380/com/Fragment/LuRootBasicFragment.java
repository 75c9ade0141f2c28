/*
 * Base class for fragments here. It holds the dialog from LuDialog.getInstance() and a single
 * toast. By default its dialog callbacks just log and close mDialog, and its action-bar callbacks
 * do nothing. Subclasses override the cancel and commit callbacks and call super to get the close.
 */
package mykj.ks380.com.Fragment;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.Map;

import mykj.ks380.com.View.LuActionBar;
import mykj.ks380.com.View.LuDialog;

/*
 * Fragment 窗体的基类
 */
public class LuRootBasicFragment extends LuBasicFragment implements LuDialog.LuDialogCallback, LuActionBar.LuActionBarCallback {

    public LuDialog mDialog = null;
    private Toast mToast = null;

    public LuRootBasicFragment() {
        // Every fragment gets the object returned by LuDialog.getInstance() and passes itself as
        // the callback when showing a dialog.
        mDialog = LuDialog.getInstance();
    }

    public void showMessage(Context context, String msg) {
        // Null, empty or context-less messages are ignored. Any toast still showing is cancelled
        // first, so quick calls replace the message instead of queueing it.
        if ((context != null) && (msg != null) && (!msg.equals(""))) {
            if (mToast != null) {
                mToast.cancel();
                mToast = null;
            }
            mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
            mToast.show();
        }
    }

    @Override
    public void willReturnBack() {

    }

    @Override
    public void willEnterEditMode(boolean enter) {

    }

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
        // Closing here ends any timed dialog, such as a loading one, once its time limit passes.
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

    @Override
    public void onlxDialotChose(int dialotid, Map.Entry<String, Integer> item) {
        Log.d(TAG, "onlxDialotChose");
        mDialog.close();
    }
}
