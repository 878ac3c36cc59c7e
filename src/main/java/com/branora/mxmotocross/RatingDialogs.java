/*
 * Builds the rate-the-app and more dialogs on a MainActivity and shows each one only while a
 * network connection is active. The rate dialog stops for good once the dontshowrateagain
 * preference in apprater is true. DontShowAgainListener writes that preference through the editor
 * handed to it. rateHidden caches the answer for the rest of the process, so the preference is not
 * read again. Finished dialogs go to DialogPresenter.show.
 */
package com.branora.mxmotocross;

import ui.DialogPresenter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class RatingDialogs
{
    /**
     * The checks run from cheapest to costliest: first the static latch, then the stored
     * preference, then connectivity.
     */
    public static void showRateDialog(MainActivity mainActivity)
    {
        if (rateHidden)
        {
            return;
        }
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences prefs = mainActivity.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("dontshowrateagain", false))
        {
            rateHidden = true;
            return;
        }
        // Offline, no dialog is built.
        if (!RatingDialogs.isOnline(mainActivity))
        {
            return;
        }
        // This one editor is handed to both the rate handler and the don't-show-again handler.
        final SharedPreferences.Editor editor = prefs.edit();
        if (isOnline(mainActivity))
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mainActivity);
            alertBuilder.setTitle(mainActivity.getString(R.string.rate));
            alertBuilder.setMessage(mainActivity.getString(R.string.rateinfo1) + mainActivity.getString(R.string.app_name) + mainActivity.getString(R.string.rateinfo2));
            alertBuilder.setPositiveButton(mainActivity.getString(R.string.rate), new RateOkListener(mainActivity, editor));
            alertBuilder.setNeutralButton(mainActivity.getString(R.string.ratedeny), new DontShowAgainListener(editor));
            // The later button's handler does nothing, so a later online call shows the dialog
            // again.
            alertBuilder.setNegativeButton(mainActivity.getString(R.string.ratelater), new RateLaterListener());
            DialogPresenter.show(alertBuilder.create());
        }
        editor.commit();
    }

    /**
     * Unlike the rate dialog, this one has no stored opt-out and appears on every online call.
     */
    public static void showMoreDialog(MainActivity mainActivity)
    {
        if (!isOnline(mainActivity))
            return;

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mainActivity);
        alertBuilder.setTitle(mainActivity.getString(R.string.more));
        alertBuilder.setMessage(mainActivity.getString(R.string.moreinfo));
        alertBuilder.setPositiveButton(mainActivity.getString(R.string.more_ok), new MoreOkListener(mainActivity));
        alertBuilder.setNegativeButton(mainActivity.getString(R.string.more_deny), new MoreDenyListener());
        DialogPresenter.show(alertBuilder.create());
    }

    // Online when the active network is connected.
    static boolean isOnline(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Set only in showRateDialog once the stored opt-out has been seen; because it is static, it
     * lasts until the process ends.
     */
    static boolean rateHidden;
}
