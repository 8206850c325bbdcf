/*
 * Launches the app once under Robolectric with native graphics and records its first screen. The
 * Backend is started before the launcher activity so the screen's requests have a server to reach,
 * and it is stopped in finally even when launching or saving throws. The activity is taken from
 * the package manager's launcher intent rather than named directly, so the manifest decides which
 * screen is pictured.
 */
package fenvalin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;

/**
 * The start, not a test: runs the stand-in backend, has Robolectric launch the app from its
 * manifest's launcher intent, saves a picture of the screen to target/start.png and prints that
 * path and the screen's title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend backend = new Backend();
        backend.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // setup() takes the activity through create, start, resume and visible, so the decor
            // view is laid out and has a size before it is drawn. A package with no launcher
            // intent leaves launcher null and fails here.
            Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                    .asSubclass(Activity.class), launcher).setup().get();

            View screen = activity.getWindow().getDecorView();
            // The bitmap is sized to the decor view as it was measured. A zero width or height
            // would make createBitmap throw IllegalArgumentException.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // The path is relative to the working directory, and the target directory must already
            // exist or FileOutputStream throws FileNotFoundException.
            File file = new File("target/start.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(file);
            // This needs the launcher activity to be an AppCompatActivity with a support action
            // bar, or the cast or the getTitle call fails.
            System.out.println(((AppCompatActivity) activity).getSupportActionBar().getTitle());
        } finally {
            backend.stop();
        }
    }
}
