package com.bradaria.fcapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Walks the app as a user does: each screen is started by the intent the app sends. */
final class Walk {

    static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity(); // the location permission request
        return main;
    }

    /** Adds a site through the add dialog of the sites screen, opened from a first start. */
    static SitesView addSite(String name, String serial, int model) {
        MainActivity main = main();
        main.findViewById(R.id.btn_sites).performClick();
        SitesView sites = next(main, SitesView.class).get();
        shadowOf(sites).clickMenuItem(R.id.action_addSite);
        ((EditText) dialog().findViewById(R.id.txt_name)).setText(name);
        ((EditText) dialog().findViewById(R.id.txt_serial)).setText(serial);
        ((Spinner) dialog().findViewById(R.id.spnr_models)).setSelection(model);
        press(AlertDialog.BUTTON_POSITIVE);
        return sites;
    }

    /** Taps the first site and opens its calibrations list. */
    static ActivityController<SiteFileListView> calibrations(SitesView sites) {
        tap((ListView) sites.findViewById(R.id.list_sites), 0);
        return next(sites, SiteFileListView.class);
    }

    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /** Back on a screen after the one it started has closed. */
    static void back(ActivityController<?> screen) {
        screen.pause().resume();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until what the app's Bluetooth threads hand it makes the condition true. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long giveUp = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > giveUp) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        return rows;
    }

    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static void popupItem(int id) {
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The newest alert still showing: a dialog with a message, not the device list above it. */
    static AlertDialog alert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.message) != null) return (AlertDialog) shown.get(i);
        }
        throw new AssertionError("no alert showing");
    }

    static String message() {
        return ((TextView) alert().findViewById(R.id.message)).getText().toString();
    }

    static void press(int button) {
        press(dialog(), button);
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }
}
