/*
 * Starts a LuCloudServer from the seed file, points LuHttpUtil at it, then builds and resumes
 * TabbarMainActivity under Robolectric with native graphics. Once the main looper is drained, it
 * walks the window's view tree to print every visible non-empty text and reports any activity the
 * first screen started. It then lays the tree out at 480 by 800 and draws it into a bitmap written
 * as PNG. The server is stopped in a finally block whatever happens in between.
 */
package mykj.ks380.com;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import cloud.LuCloudServer;
import mykj.ks380.com.Activity.TabbarMainActivity;
import mykj.ks380.com.DataCenter.LuHttpUtil;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README: mvn -q test -Pstart): the cloud stand-in and the simulated cameras up, then the launcher
 * activity started through LuBasicApplication as a phone starts it. Prints what the first screen shows and saves a
 * picture of it as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The port comes from the lu.cloud.port system property and falls back to 8580, so a fixed
        // address can be chosen from the command line; the tests in LuTestSupport pass 0 instead.
        LuCloudServer server = LuCloudServer.start(Integer.getInteger("lu.cloud.port", 8580), "stubs/data/cloud.json");
        LuHttpUtil.g_serverUrl = "http://localhost:" + server.getPort() + "/";
        try {
            ActivityController<TabbarMainActivity> controller = Robolectric.buildActivity(TabbarMainActivity.class).setup();
            Activity activity = controller.get();
            // setup() only runs the lifecycle; idling the main looper runs whatever the activity
            // posted, so the text collected next reflects the settled screen.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            StringBuilder text = new StringBuilder();
            collectText(root, text);
            System.out.println("First screen (" + activity.getClass().getSimpleName() + ") shows:\n" + text);
            // Robolectric does not launch started activities, so the shadow is asked whether the
            // first screen handed off to another one.
            android.content.Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                System.out.println("It opened next: " + next.getComponent().getClassName());
            }
            // Measuring and laying out at exactly 480 by 800, the bitmap's size, gives every view
            // its bounds before draw() paints them into the canvas.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture saved: target/start-screen.png");
        } finally {
            server.stop();
        }
    }

    private static void collectText(View view, StringBuilder out) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree; otherwise
        // texts are gathered depth first in child order, and buttons count too since they are
        // TextViews.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
