package com.uzmap.pkg.uzmodules.uzarcMenu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The example host: creates the module with a web view as the engine does, under Robolectric, and runs
 * the script named by -Dscript, a line at a time: "METHOD JSON" calls jsmethod_METHOD and prints each
 * callback, "tap X Y" touches the window at pixel X, Y, "clean" calls onClean(). Then it draws the
 * window into target/example.png and prints its path. Run: mvn test -Dtest=ExampleHost -Dscript=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);// images load before the line ends
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UZWebView webView = new UZWebView(activity);
        activity.setContentView(webView);
        UzArcMenu module = new UzArcMenu(webView);
        View window = activity.getWindow().getDecorView();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            // Only the first run of spaces splits, so the JSON keeps its own spaces; a blank line
            // gives one empty part, which no branch takes.
            final String[] parts = line.trim().split("\\s+", 2);
            if (parts[0].equals("tap")) {
                String[] xy = parts[1].split("\\s+");
                for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    window.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0));
                }
            } else if (parts[0].equals("clean")) {
                module.onClean();
            } else if (!parts[0].isEmpty()) {
                // The name must match a public jsmethod_ taking one UZModuleContext, or getMethod
                // throws and the run stops; the line needs its JSON, at least {}.
                UzArcMenu.class.getMethod("jsmethod_" + parts[0], UZModuleContext.class).invoke(module,
                        new UZModuleContext(parts[1], ret -> System.out.println(parts[0] + " -> " + ret)));
            }
            // Runs what the line posted to the main thread, such as click handlers, before the
            // next line reads the screen.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // createBitmap throws on a zero size, so the window must already be laid out.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/example.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);
    }
}
