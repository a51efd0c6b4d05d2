/*
 * Starts a PlugServer on the port from the plug.port property (0 when unset) and launches the
 * activity named by the package's launch intent. It runs the main looper for plug.run.ms
 * milliseconds (8000 by default), then prints the visible texts depth first and draws the window
 * into a PNG. NATIVE graphics mode lets the drawing produce real pixels.
 */
package com.dradelia.theplug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradelia.theplug.app.AppController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import server.PlugServer;

/**
 * The start: runs the app on Robolectric (the phone) against the server replacement, then prints
 * what the screen shows and writes it to target/screen.png. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        PlugServer server = PlugServer.start(Integer.getInteger("plug.port", 0));
        AppController.FunctionsURL = server.baseUrl() + "functions";
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        // Let the app's requests reach the server and their replies the screen.
        long end = System.nanoTime() + Long.getLong("plug.run.ms", 8000) * 1000000;
        while (System.nanoTime() < end) {
            // idle() runs only the tasks already queued; the 20 ms sleep gives network threads
            // time to post their replies.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("---- screen ----");
        print(root);
        // The bitmap takes the decor view's laid-out size, so the image matches what was printed.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must already
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- written: target/screen.png ----");
        server.stop();
    }

    private static void print(View view) {
        // A view that is not shown or lies wholly outside the visible area is skipped along with
        // its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
