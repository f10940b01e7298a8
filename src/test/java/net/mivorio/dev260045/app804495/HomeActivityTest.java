/*
 * Checks that the manifest names a single launcher activity, HomeActivity, and that its list shows
 * one row for each class named in R.array.home_screen_classes that exists in the build. It also
 * checks that tapping a row opens that screen and that Up from the screen goes back home.
 */
package net.mivorio.dev260045.app804495;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import org.robolectric.RuntimeEnvironment;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** The activity that the manifest's launcher intent names. */
    static Class<?> launcherClass() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("net.mivorio.dev260045.app804495");
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The test fails unless exactly one activity answers the launcher intent.
        assertEquals(1, found.size());
        return Class.forName(found.get(0).activityInfo.name);
    }

    @Test
    public void launcherHomeListsTheScreensInTheBuild() throws Exception {
        HomeActivity activity = (HomeActivity) Host.home();
        ListView list = activity.findViewById(android.R.id.list);
        assertNotNull(list);
        int inBuild = 0;
        for (String name : activity.getResources().getStringArray(R.array.home_screen_classes)) {
            try {
                // Names that cannot be loaded are not counted, because the home list should not
                // show them.
                Class.forName(name);
                inBuild++;
            } catch (ClassNotFoundException e) {
                // not listed
            }
        }
        assertEquals(inBuild, list.getAdapter().getCount());
    }

    @Test
    public void aTappedScreenOpensAndUpReturnsHome() throws Exception {
        Host.start();
        // Host.open finds the row by the screen's "_activity_title" string and taps it.
        Activity screen = Host.open("Radio233835").get();
        assertTrue(screen instanceof Radio233835);
        // android.R.id.home is the toolbar's Up button.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
