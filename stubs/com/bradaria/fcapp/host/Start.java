package com.bradaria.fcapp.host;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradaria.fcapp.MainActivity;
import com.bradaria.fcapp.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stand-in for the Android host's launcher: Robolectric plays the device, this starts the app's
 * launcher activity (MainActivity) on it and prints what the main screen shows. It is the
 * README's start command, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("[" + main.getSupportActionBar().getTitle() + "]");
        ViewGroup screen = main.findViewById(R.id.activity_main);
        for (int i = 0; i < screen.getChildCount(); i++) {
            View child = screen.getChildAt(i);
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
                System.out.println("  [ " + ((TextView) child).getText() + " ]");
            }
        }
    }
}
