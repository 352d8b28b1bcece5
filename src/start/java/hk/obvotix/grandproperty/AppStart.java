package hk.obvotix.grandproperty;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (README: "Start"): the stand-in server, then
 * MainActivity as the launcher starts it; once the home tab's feed is in, each of the five tabs
 * is drawn to target/tab-N.png. Not part of the test run (mvn test -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started before setup() runs MainActivity's onCreate and onResume, so it is already up
        // when the activity starts.
        StandIn.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView hotList = activity.findViewById(R.id.hotListGridView);
        // Both checks are needed: an adapter can be set before any cell is laid out, and drawing
        // then would show an empty grid.
        StandIn.waitUntil(() -> hotList.getAdapter() != null && hotList.getChildCount() > 0);
        StandIn.settle();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            // Each tab is settled after it is selected, so tab-N.png shows page N and not the
            // previous page mid-switch.
            StandIn.settle();
            View screen = activity.getWindow().getDecorView();
            // At w360dp-h640dp-xhdpi the decor view is 720 by 1280 pixels; a zero width or height
            // here would make createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/tab-" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("saved " + png.getAbsolutePath());
        }
    }
}
