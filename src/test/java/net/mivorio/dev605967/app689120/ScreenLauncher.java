/*
 * Drives one activity under Robolectric, picking its class by name at run time and drawing its
 * decor view offscreen at a fixed 480 by 800 size.
 */
package net.mivorio.dev605967.app689120;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts one screen on Robolectric, the host (see README):
 * {@code mvn -q test -Dtest=ScreenLauncher -Dscreen=Audio212268}. It builds the activity, runs the
 * services the screen started, then prints the listed tracks and writes a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {

    @Test
    public void start() throws Exception {
        // Without -Dscreen the default Audio212262 is used, and the value must be a simple class
        // name in this package.
        String name = System.getProperty("screen", "Audio212262");
        // Class.forName throws if no such class exists, and asSubclass throws ClassCastException
        // if it is not an Activity.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        // Host is created before setup, so it already exists while the activity's lifecycle runs.
        Host host = new Host();
        Activity screen = Robolectric.buildActivity(type).setup().get();
        host.runStartedServices();

        ListView tracks = screen.findViewById(R.id.track_list);
        System.out.println(screen.getTitle() + ": " + tracks.getCount() + " tracks");
        for (int i = 0; i < tracks.getCount(); i++) {
            System.out.println("  " + tracks.getItemAtPosition(i));
        }

        View root = screen.getWindow().getDecorView();
        // The view is measured and laid out explicitly before drawing, so its bounds match the 480
        // by 800 bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }
}
