/*
 * Launches Home from the package's launcher intent under Robolectric and checks that "Project
 * Dodo" is on screen. It then prints every visible text view and the action of the activity that
 * Home started for a result.
 */
package io.github.aldelor;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starts the app in its host, Robolectric, as the launcher does, and prints what came up. */
public class Start extends Host {
    @Test
    public void start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = Robolectric.buildActivity(Home.class, launch).setup().get();
        assertNotNull(find(shown, "Project Dodo"));
        System.out.println("Started " + launch.getComponent().getClassName() + ", which shows:");
        print(shown.getWindow().getDecorView());
        // Home is expected to have started an activity for a result during setup.
        Intent asked = shadowOf(shown).getNextStartedActivityForResult().intent;
        System.out.println("and, with no game found yet, opens the system's folder picker: "
                + asked.getAction());
    }

    /**
     * Walks the view tree depth first and prints each visible TextView, including subclasses, by
     * its simple class name. The visibility check applies only to the view itself, so children are
     * visited whatever their parent's visibility.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
