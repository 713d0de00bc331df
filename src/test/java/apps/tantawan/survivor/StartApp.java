package apps.tantawan.survivor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import apps.tantawan.survivor.activities.ActivitySplash;
import apps.tantawan.survivor.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (`mvn test -Pstart`), left out of the test run: starts the admin-panel
 * stand-in, runs the app from its launcher activity to the main screen with its songs, prints the
 * texts shown and writes target/start/main.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.reset();
        AppHost.launch(ActivitySplash.class, null);
        AppHost.until(() -> AppHost.last(MainActivity.class) != null);
        MainActivity main = AppHost.last(MainActivity.class);
        // Gives the main screen a second to settle before its texts are read and it is drawn.
        AppHost.run(1000);

        View screen = main.getWindow().getDecorView();
        System.out.println("== " + main.getClass().getSimpleName() + " shows:");
        for (String text : AppHost.texts(screen)) System.out.println("  " + text);

        File png = new File("target/start/main.png");
        // Creates target/start so the file can be written on a clean build.
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }
}
