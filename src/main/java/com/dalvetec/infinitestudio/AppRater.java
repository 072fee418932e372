/*
 * Counts launches and remembers the first launch time in the default shared preferences, then
 * shows the rating dialog once both thresholds are met. The three preference keys are the only
 * state; the dialog's buttons write the same keys that launch reads. Rating and "No thanks" set
 * the don't-show flag, which makes every later launch return at once without counting. "Later"
 * only resets the launch counter, so the time condition stays satisfied and the prompt returns
 * after seven more launches.
 */
package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.dalvetec.painter.R;

/**
 * Asks the user to rate the app in the store once it has been opened often enough over enough
 * days. "Later" asks again after as many more launches; "No thanks" and rating stop it for good.
 */
public class AppRater {

    static final String PREF_DONT_SHOW = "PREF_APPRATER_DONT_SHOW";
    static final String PREF_LAUNCHES = "PREF_APPRATER_LAUNCHES";
    static final String PREF_FIRST_LAUNCH = "PREF_APPRATER_FIRST_LAUNCH";

    static final int LAUNCHES_UNTIL_PROMPT = 7;
    static final long DAYS_UNTIL_PROMPT = 3;

    public static void launch(final Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Once the flag is set, launches are no longer counted, so the stored count stays frozen.
        if (prefs.getBoolean(PREF_DONT_SHOW, false)) return;

        SharedPreferences.Editor editor = prefs.edit();
        // The current launch is included, so on the seventh launch the count reaches 7 and meets
        // LAUNCHES_UNTIL_PROMPT.
        long launches = prefs.getLong(PREF_LAUNCHES, 0) + 1;
        editor.putLong(PREF_LAUNCHES, launches);
        long firstLaunch = prefs.getLong(PREF_FIRST_LAUNCH, 0);
        // Zero means never stored, so the first launch time is recorded exactly once and never
        // moves afterwards.
        if (firstLaunch == 0) {
            firstLaunch = System.currentTimeMillis();
            editor.putLong(PREF_FIRST_LAUNCH, firstLaunch);
        }
        // The count is written before the check, so it grows even on launches where the dialog is
        // not shown.
        editor.commit();

        // DAYS_UNTIL_PROMPT is a long, so the product is computed in long arithmetic: 3 × 24 × 60
        // × 60 × 1000 = 259,200,000 ms after the first launch.
        if (launches >= LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000) {
            showRateDialog(activity, prefs);
        }
    }

    private static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
        final CustomDialog dialog = new CustomDialog(activity);
        dialog.show();
        dialog.setTitle(Strings.get(R.string.rate_app_title));
        dialog.setMessage(Strings.get(R.string.rate_app_message));
        dialog.setPositiveStackedButton(Strings.get(R.string.rate_app), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored before leaving for the store, so the prompt never returns
                // even if the store cannot be opened.
                prefs.edit().putBoolean(PREF_DONT_SHOW, true).commit();
                String pkg = activity.getPackageName();
                try {
                    // The market scheme opens the store app; when no activity handles it, the
                    // store's web page is opened instead.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                }
            }
        });
        dialog.setNeutralStackedButton(Strings.get(R.string.remind_me_later), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the count back at 0 and the first launch long past, launch shows the prompt
                // again after seven more launches.
                prefs.edit().putLong(PREF_LAUNCHES, 0).commit();
            }
        });
        dialog.setNegativeStackedButton(Strings.get(R.string.no_thanks), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean(PREF_DONT_SHOW, true).commit();
            }
        });
    }
}
