/*
 * Launches the app as a user would, against a TownServer on port 18080, and reports the screen it
 * lands on. It prints the activity class, its title and every visible text, and saves a 1080 by
 * 1920 PNG drawn from the window. MainActivity is set up first, and the activity it started is
 * then built from the recorded intent.
 */
package jp.lg.tokushima.naka.town.bousaiapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import jp.lg.tokushima.naka.town.bousaiapp.activities.MainActivity;
import townserver.TownServer;

/**
 * The start command (README): the stand-in server on the manifest's port, then the app launched from its
 * MainActivity as a user launches it; prints the screen it reached and saves it as target/start.png.
 * Run with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A fixed port rather than 0, since the app is not repointed here as AppTestBase does; the
        // server is stopped in finally even when launching fails.
        TownServer server = TownServer.start(18080, Paths.get("stubs/server/data"));
        try {
            AppTestBase.newProcess();
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Relies on MainActivity having started another activity during setup; that intent's
            // class name is loaded by reflection and built with the same intent.
            Intent next = shadowOf(main).getNextStartedActivity();
            Activity shown = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            AppTestBase.waitFor(() -> true);

            System.out.println("Activity: " + shown.getClass().getName());
            System.out.println("Title: " + shown.getTitle());
            printTexts(shown.getWindow().getDecorView());

            View root = shown.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            // EXACTLY measure specs plus a layout at the same size make the view tree fill the
            // bitmap exactly; NATIVE graphics mode is what makes draw produce real pixels.
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                // PNG is lossless, so the quality value 100 has no effect; the target directory
                // must already exist for the stream to open.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved: target/start.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // Skips a view and its whole subtree unless it is VISIBLE, so INVISIBLE and GONE parts are
        // not printed; texts come out depth first, in child order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
