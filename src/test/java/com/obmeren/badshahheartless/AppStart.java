package com.obmeren.badshahheartless;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app the way its host does and prints what it shows: Robolectric builds the launcher
 * from the manifest, then each screen the launcher lists is tapped and shown.
 * Run with: mvn -q test -Dtest=AppStart
 * (Not named *Test, so the test suite leaves it out.)
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppHost host = new AppHost();
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("== " + launcher.getTitle());
        for (int i = 0; i < list.getCount(); i++)
            System.out.println("  " + list.getItemAtPosition(i));

        for (int i = 0; i < list.getCount(); i++) {
            list.performItemClick(null, i, i);
            Intent intent = shadowOf(launcher).getNextStartedActivity();
            Activity screen = Robolectric.buildActivity(screenClass(intent), intent).setup().get();
            host.run();
            System.out.println();
            System.out.println("== " + screen.getTitle());
            RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
            for (int r = 0; r < rows.getChildCount(); r++)
                System.out.println("  " + ((TextView) rows.getChildAt(r)).getText());
            System.out.println("  [" + text(screen, R.id.track_title) + "  " + text(screen, R.id.time_current)
                    + " / " + text(screen, R.id.time_total) + "]");
        }
    }

    private static Class<? extends Activity> screenClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static CharSequence text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
