package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: the manifest's launcher activity, then (with -Dscreen=RadioNNNNNN)
 * the named screen as a tap on the home list opens it, and writes a PNG of what shows to
 * target/screens/. Run: mvn -B test -Dtest=StartApp [-Dscreen=Radio233835]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.start();
        Activity shown = Robolectric.buildActivity(HomeActivityTest.launcherClass().asSubclass(Activity.class)).setup().get();
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            ListView list = shown.findViewById(android.R.id.list);
            String title = shown.getString(shown.getResources().getIdentifier(screen + "_activity_title", "string", shown.getPackageName()));
            int position = 0;
            while (!title.equals(list.getAdapter().getItem(position))) {
                position++;
            }
            list.performItemClick(null, position, position);
            Intent opened = shadowOf(shown).getNextStartedActivity();
            shown = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        }
        Host.run();
        View decor = shown.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + shown.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screen -> " + png.getAbsolutePath());
    }
}
