/*
 * Robolectric tests of LuDialog's callbacks. One test checks that a load or HUD dialog reports a
 * timeout with its id only if it is still showing and not replaced when its delay runs out. The
 * other checks that the prompt and input buttons report commit or cancel with their id, and that
 * getIptStrs returns the inputs in row order. Every callback appends "kind id" to mCalls, so each
 * test asserts one exact list of events.
 */
package mykj.ks380.com.View;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mykj.ks380.com.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LuDialogTest {
    /**
     * Callbacks in the order they fired, e.g. "timeout 7", so both order and ids are checked with
     * one list comparison.
     */
    private final List<String> mCalls = new ArrayList<>();
    private final LuDialog.LuDialogCallback mCallback = new LuDialog.LuDialogCallback() {
        public void onLuDialogDismiss(int id) { mCalls.add("dismiss " + id); }
        public void onLuDialogTimeOut(int id) { mCalls.add("timeout " + id); }
        public void onLuDialogCancel(int id) { mCalls.add("cancel " + id); }
        public void onLuDialogCommit(int id) { mCalls.add("commit " + id); }
        public void onLuDialogManuleCancel(int id) { mCalls.add("manual " + id); }
        public void onlxDialotChose(int id, Map.Entry<String, Integer> item) { mCalls.add("chose " + id); }
    };
    /**
     * JUnit builds a new test instance for each test, so each test gets its own activity and its
     * own mCalls.
     */
    private final Activity mAct = Robolectric.buildActivity(Activity.class).setup().get();
    private final LuDialog mDialog = LuDialog.getInstance();

    /**
     * Runs main-looper tasks that fall due within ms of simulated time, so delayed timeouts fire
     * without any real waiting.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void timedOutLoadAndHudReportTheirIdUnlessClosedOrReplaced() {
        // A null text leaves the load dialog showing the default lu_fw_loading string, which is
        // checked next.
        mDialog.showLoad(mAct, mCallback, 7, 3000, null);
        Dialog load = ShadowDialog.getLatestDialog();
        assertEquals(mAct.getString(R.string.lu_fw_loading),
                ((TextView) load.findViewById(R.id.lu_dialog_load_text)).getText().toString());
        // One millisecond short of the 3000 ms delay nothing has fired; the next millisecond
        // reaches it and brings exactly one "timeout 7".
        advance(2999);
        assertTrue(mCalls.isEmpty());
        advance(1);
        assertEquals(Arrays.asList("timeout 7"), mCalls);

        // HUD 8 is closed, and load 9 is replaced by prompt 10 before its 1000 ms are up, so 5000
        // ms later neither has added a timeout.
        mDialog.showHudTip(mAct, mCallback, 8, 1000, "已保存");
        mDialog.close();
        mDialog.showLoad(mAct, mCallback, 9, 1000, "x");
        mDialog.showPromptOk(mAct, mCallback, 10, "好");
        advance(5000);
        assertEquals(Arrays.asList("timeout 7"), mCalls);
        // A HUD left showing reports its timeout exactly when its 1000 ms delay ends.
        mDialog.showHudTip(mAct, mCallback, 11, 1000, "已保存");
        advance(1000);
        assertEquals(Arrays.asList("timeout 7", "timeout 11"), mCalls);
    }

    @Test
    public void promptAndInputButtonsReportTheirIdAndTheInputsAreReadInOrder() {
        // OK on the one-button prompt reports commit 2; cancel on the two-button prompt reports
        // cancel 3.
        mDialog.showPromptOk(mAct, mCallback, 2, "好");
        ShadowDialog.getLatestDialog().findViewById(R.id.lu_dialog_ok_btn).performClick();

        mDialog.showPrompt(mAct, mCallback, 3, "删除?");
        ShadowDialog.getLatestDialog().findViewById(R.id.lu_dialog_cancel_btn).performClick();

        // Two input rows: the phone row starts with "138" and the password row starts empty, and
        // the password is typed below.
        mDialog.showIpt(mAct, mCallback, 4, "登录", false, Arrays.asList(
                new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_phone, "账号", "138"),
                new LuDialog.IptInFo(LuInputView.Type.LuInputViewType_pwd, "密码", null)));
        Dialog ipt = ShadowDialog.getLatestDialog();
        LinearLayout rows = ipt.findViewById(R.id.lu_dialog_input_container);
        assertEquals(2, rows.getChildCount());
        ((EditText) rows.getChildAt(1)).setText("123456");
        ipt.findViewById(R.id.lu_dialog_ok_btn).performClick();
        // Closing after a commit adds nothing to mCalls, since the expected list has no dismiss
        // entry.
        mDialog.close();
        assertEquals(Arrays.asList("commit 2", "cancel 3", "commit 4"), mCalls);
        // getIptStrs still gives the inputs after close, one per row in row order.
        assertEquals(Arrays.asList("138", "123456"), mDialog.getIptStrs());
    }
}
