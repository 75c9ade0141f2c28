/*
 * Static helpers that drive the app's screens in Robolectric tests: typing into fields, waiting
 * for a toast, filling and confirming a LuDialog, reading its message, starting TabbarMainActivity
 * and reading list rows. The dialog helpers all go through inputs(), so they act on the most
 * recently shown dialog and see nothing once it is closed.
 */
package mykj.ks380.com;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import mykj.ks380.com.Activity.TabbarMainActivity;
import mykj.ks380.com.DataCenter.LuTestSupport;

import static org.robolectric.Shadows.shadowOf;

public final class LuScreenSteps {
    private LuScreenSteps() {
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void waitForToast(String text) {
        // LuTestSupport.waitFor re-checks this condition; equals is called on the expected text,
        // so no toast yet (a null latest text) just counts as not matched.
        LuTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Types into the LuDialog with one input per text and presses OK. */
    public static void commitDialog(String... texts) {
        // Waits until the dialog shows exactly one input per given text, then fills the
        // container's children in order, each one assumed to be an EditText.
        LuTestSupport.waitFor(() -> inputs() != null && inputs().getChildCount() == texts.length);
        for (int i = 0; i < texts.length; i++) {
            ((EditText) inputs().getChildAt(i)).setText(texts[i]);
        }
        // OK is clicked only after every input is set.
        ShadowDialog.getLatestDialog().findViewById(R.id.lu_dialog_ok_btn).performClick();
    }

    private static ViewGroup inputs() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is no longer showing.
        return (d == null || !d.isShowing()) ? null : (ViewGroup) d.findViewById(R.id.lu_dialog_input_container);
    }

    public static String promptText() {
        ViewGroup box = inputs();
        // The message view is looked up in the container's parent; an empty string rather than
        // null is returned when no dialog is showing.
        return box == null ? "" : ((TextView) ((View) box.getParent()).findViewById(R.id.lu_dialog_message)).getText().toString();
    }

    public static TabbarMainActivity startMain() {
        // The static flag is cleared before the activity is built so the main screen skips its
        // login check; this helper never sets it back.
        TabbarMainActivity.isNeedCheckLogin = false;
        return Robolectric.buildActivity(TabbarMainActivity.class).setup().get();
    }

    /** Text of view viewId in the row showing text. */
    public static String rowText(ListView list, String text, int viewId) {
        // populateItems fills the list's rows so that findItemContainingText has rows to search;
        // rowText returns null when no row holds the text.
        shadowOf(list).populateItems();
        View row = shadowOf(list).findItemContainingText(text);
        return row == null ? null : ((TextView) row.findViewById(viewId)).getText().toString();
    }
}
