/*
 * Shared helpers for the settings tests, which act on screens only through their list rows,
 * dialogs and action bar. A row is found by rendering each adapter position into a new view and
 * matching the title of its LuGeneralItemViewHolde tag, so lookups do not depend on which rows the
 * ListView has laid out. A screen that a row starts is rebuilt from the recorded intent, and
 * commands sent to the camera are read back from LuTestSupport's record of them.
 */
package mykj.ks380.com.Activity.Setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import mykj.ks380.com.Activity.LuBasicActivity;
import mykj.ks380.com.Adapter.ListViewItems.LuGeneralItemViewHolde;
import mykj.ks380.com.DataCenter.LuCameraModel;
import mykj.ks380.com.DataCenter.LuDataCenter;
import mykj.ks380.com.DataCenter.LuTestSupport;
import mykj.ks380.com.R;

import static org.robolectric.Shadows.shadowOf;

/** Drives the setting screens as a user does: rows, dialogs, the bar's Save button. */
final class LuSettingScreens {
    /**
     * The camera most settings tests use.
     */
    static final String DEVID = "LU100001";

    static void loginAndConnect(String devid) {
        LuTestSupport.login();
        LuCameraModel cam = LuDataCenter.getInstance().camModelForDevID(devid);
        // Blocks until the data centre reports the camera online, so screens open with a connected
        // camera.
        LuTestSupport.waitFor(() -> cam.isOnline());
    }

    static <T extends Activity> T open(Class<T> cls, String devid) {
        // Every screen gets the devid extra and the title "t".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("devid", devid).putExtra("title", "t");
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Opens the screen a root-settings row starts, with the extras it gives. */
    static Activity openFromRoot(LuRootSettingActivity root, String title) throws Exception {
        clickRow(root, title);
        Intent intent = shadowOf(root).getNextStartedActivity();
        // The class comes from the started intent's component name, so callers cast the result to
        // the screen they expect.
        Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.listview);
    }

    static LuGeneralItemViewHolde row(Activity a, int position) {
        ListView lv = list(a);
        // Asks the adapter for a row view with no view to reuse, and returns that view's tag.
        return (LuGeneralItemViewHolde) lv.getAdapter().getView(position, null, lv).getTag();
    }

    /**
     * A linear search over every position that skips rows without a LuGeneralItemViewHolde tag.
     * The first matching title wins, and a missing title fails the test with an AssertionError
     * that names it.
     */
    static int position(Activity a, String title) {
        for (int i = 0; i < list(a).getAdapter().getCount(); ++i) {
            Object tag = list(a).getAdapter().getView(i, null, list(a)).getTag();
            if (tag instanceof LuGeneralItemViewHolde && title.equals(((LuGeneralItemViewHolde) tag).titleTextView.getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    static String detail(Activity a, String title) {
        return row(a, position(a, title)).detailTextView.getText().toString();
    }

    static void clickRow(Activity a, String title) {
        shadowOf(list(a)).performItemClick(position(a, title));
    }

    /** Types into the open dialog's input fields, in order, and presses OK. */
    static void enterAndOk(String... texts) {
        // Fields are looked up under the latest dialog's decor view, so the dialog must already be
        // open. Passing more texts than there are fields hits a null child.
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ViewGroup box = root.findViewById(R.id.lu_dialog_input_container);
        for (int i = 0; i < texts.length; ++i) {
            ((TextView) box.getChildAt(i)).setText(texts[i]);
        }
        root.findViewById(R.id.lu_dialog_ok_btn).performClick();
    }

    /**
     * mActionBar is cast to View so its right text button can be found and clicked.
     */
    static void save(LuBasicActivity a) {
        ((View) a.mActionBar).findViewById(R.id.lu_bar_right_text_btn).performClick();
    }

    static void waitForHud(String text) {
        LuTestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog that is showing counts, so a dismissed HUD with the same text does not
            // end the wait.
            TextView hud = (d == null || !d.isShowing()) ? null : (TextView) d.findViewById(R.id.lu_dialog_hud_text);
            return hud != null && text.equals(hud.getText().toString());
        });
    }

    /** Runs out the HUD tip timer. */
    static void passHud() {
        // Advances the main looper's clock by 1100 ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** Picks an option in the LuOptionSetActivity that the screen just started. */
    static void pickOption(Activity from, int index) {
        // Each call takes the next activity started for a result, so it must be called once per
        // picker the screen opens.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        LuOptionSetActivity picker = Robolectric.buildActivity(LuOptionSetActivity.class, intent).setup().get();
        shadowOf(list(picker)).performItemClick(index);
    }

    /** The argument of the last such command sent to the camera. */
    static JSONObject lastSent(String devid, String cmd) throws JSONException {
        // Scans every sent command and keeps the last match, so later sends override earlier ones.
        // It returns null when no command of that name was sent.
        JSONObject found = null;
        for (String s : LuTestSupport.sentCommands(devid)) {
            JSONObject o = new JSONObject(s);
            if (o.has(cmd)) {
                found = o.optJSONObject(cmd);
            }
        }
        return found;
    }
}
