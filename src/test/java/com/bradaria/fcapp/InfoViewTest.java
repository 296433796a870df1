/*
 * Checks that the info screen's two links start a view intent to their addresses while a network
 * is active. With no active network, the same link starts nothing and shows the no-internet
 * message instead; home then finishes the screen.
 */
package com.bradaria.fcapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoViewTest {

    @Test
    public void linksOpenABrowserOnlyWithANetwork() {
        MainActivity main = Walk.main();
        main.findViewById(R.id.btn_info).performClick();
        InfoView info = Walk.next(main, InfoView.class).get();

        info.findViewById(R.id.hsWebsite).performClick();
        Intent browse = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("http://www.vendor-site.example/", browse.getDataString());
        info.findViewById(R.id.click_here_txt).performClick();
        assertEquals("http://downloads.vendor-site.example/FCD_download/", shadowOf(info).getNextStartedActivity().getDataString());

        ConnectivityManager network = (ConnectivityManager) info.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info stands for having no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        info.findViewById(R.id.click_here_txt).performClick();
        Walk.idle();
        // Nothing is started without a network; only the message appears.
        assertNull(shadowOf(info).getNextStartedActivity());
        assertEquals(info.getString(R.string.noInternetMessage), Walk.message());

        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(info.isFinishing());
    }
}
