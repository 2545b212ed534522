/*
 * Starts MainActivity under Robolectric within a single JUnit test and prints its title, the
 * labels of four buttons, each options-menu item with its check state, and the last URL the
 * WebView loaded. main runs that test through JUnitCore, prints every failure trace and exits with
 * 0 on success or 1 otherwise.
 */
package com.soldarix.vkmusicdownloader;

import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * The start: launches MainActivity under Robolectric, which stands in for the phone here, and
 * prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Running the class through JUnitCore lets the Robolectric runner set up the Android
        // environment that a plain main lacks.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void show() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Title: " + activity.getTitle());
        for (int id : new int[]{R.id.playPrev, R.id.play, R.id.playNext, R.id.button}) {
            System.out.println("Button: " + ((Button) activity.findViewById(id)).getText());
        }
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Checkable items get [x] or [ ] after the title; others print the title alone.
            System.out.println("Menu: " + item.getTitle() + (item.isCheckable() ? (item.isChecked() ? " [x]" : " [ ]") : ""));
        }
        System.out.println("WebView loads: " + shadowOf(activity.web).getLastLoadedUrl());
    }
}
