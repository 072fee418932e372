/*
 * Helpers that start ActivityMain with storage granted and drive it as a user would, by tapping
 * toolbar buttons, menu entries and views found by their shown text. settle advances the paused
 * main looper by half a second of looper time. waitUntil alternates settle with a real 50 ms
 * sleep, so both work on other threads and what it posts back get to complete.
 */
package com.dalvetec.painter.activities;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvetec.painter.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Runs ActivityMain with its storage granted, and reaches its interface the way a user does. */
public class MainScreen {

    /** Starts the screen on a new engine: the stand-in's state is not reset between tests. */
    public static ActivityMain start() {
        // Reset first, so the engine starts new whatever an earlier test left in it.
        com.dalvetec.painter.ShadowPainterLib.reset();
        // Granting both storage permissions up front keeps the start from stopping at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        waitFor(main, R.id.toolbar);
        // ready once the canvas has its surface (the splash goes) and the project is loaded
        waitUntil(() -> main.findViewById(R.id.splash_screen) == null && !com.dalvetec.painter.PainterLib.isLoading());
        return main;
    }

    /** The interface is inflated off the main thread once the splash has drawn. */
    public static void waitFor(Activity activity, int id) {
        waitUntil(() -> activity.findViewById(id) != null);
        // Once the view exists, settle runs what its inflation posted.
        settle();
    }

    /** Runs the screen until done holds, for at most five seconds. */
    public static void waitUntil(java.util.function.BooleanSupplier done) {
        // Checks done first, so a condition that already holds returns at once. After 100 rounds
        // it returns without failing, leaving the caller's assertion to report it.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            settle();
            sleep();
        }
    }

    /** Runs what the screen has posted, its frames and animations, over half a second. */
    public static void settle() {
        // Advances looper time in five 100 ms steps.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            // Wraps the checked exception, so callers need not declare it.
            throw new RuntimeException(e);
        }
    }

    /** The shown view with this text under root, or null. */
    public static View find(View root, String text) {
        // Matches only a shown TextView whose whole text equals text, so hidden views with the
        // same label are skipped. The search is depth-first and the first match wins.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view, or the row holding it that takes the tap. */
    public static void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // Climbs from the label to the nearest ancestor with a click listener, then clicks it.
        view.performClick();
        settle();
    }

    /** A finger's tap at (x, y) of the view, for views that read touches (lists, the canvas). */
    public static void tapAt(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // Both events share the down time now, and the up comes 50 ms later, well short of a long
        // press.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    public static void toolbar(Activity main, String button) {
        // Finds the button by its label anywhere under the toolbar.
        tap(find(main.findViewById(R.id.toolbar), button));
    }

    /** Chooses the entry of the menu or panel shown last. */
    public static void menu(String entry) {
        // The entry is looked up in the content of the latest popup window.
        tap(find(popup().getContentView(), entry));
    }

    public static PopupWindow popup() {
        // Robolectric's record of popup windows shown by the application, from which the latest
        // one is returned.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
