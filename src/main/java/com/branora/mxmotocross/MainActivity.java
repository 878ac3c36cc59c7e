package com.branora.mxmotocross;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import adbase.AdController;
import adbase.ConsentHelper;
import app.ads.AdManager;
import app.menu.MainGame;
import platform.ActivityHost;
import ui.DialogPresenter;

/**
 * The Android start: hosts the game view with the ad banner above it, and does the phone-only jobs
 * the game asks for (ads, rate and more-games dialogs, share, highscores).
 */
public class MainActivity extends AndroidApplication implements ActivityHost
{
    /**
     * Holds the activity for SafeUpdateRunnable; onDestroy clears it, so a runnable still queued
     * does nothing.
     */
    static final class UpdateHost
    {
        MainActivity activity;

        UpdateHost(final MainActivity mainActivity)
        {
            activity = mainActivity;
        }
    }

    /**
     * Reads the Outbox record from local storage for the highscores.
     */
    static final class RecordLoader
    {
        void load()
        {
            // Fills record. refresh reads loader.record, which stays null until this has run.
            record = Outbox.loadLocal(activity);
        }

        RecordLoader(final MainActivity mainActivity)
        {
            activity = mainActivity;
        }

        final MainActivity activity;
        Outbox record;
    }

    /**
     * Called when an interstitial closed; the game goes on by itself.
     */
    static final class InterstitialDoneListener implements AdController.AdCompletionListener
    {
        public final void onComplete()
        {
            Log.d("AdmobAds", "Interstitial done.");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ConsentHelper.update(this);
        adManager = new AdManager();
        adManager.attachActivity(this);

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        RelativeLayout layout = new RelativeLayout(this);
        // The game view is added first. The banner, added after it, is drawn on top of the game at
        // the top centre.
        layout.addView(initializeForView(new MainGame(key, this), config));
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(adManager.getBannerView(), bannerParams);
        setContentView(layout);

        updateHost = new UpdateHost(this);
        loader = new RecordLoader(this);
        // Ad setup goes on in initAds once the ads SDK is initialized.
        handler.post(new AdInitRunnable(this));
    }

    /**
     * Called once the ads SDK is initialized: loads the banner and the first interstitial.
     */
    static void initAds(final MainActivity activity)
    {
        activity.adManager.loadBannerAd();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        adManager.pauseAds();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        adManager.resumeAds();
    }

    @Override
    protected void onDestroy()
    {
        // Ads are torn down before super.onDestroy. The host is cleared so runnables still queued
        // see no activity.
        adManager.destroyAds();
        updateHost.activity = null;
        super.onDestroy();
    }

    /**
     * The versionCode of the manifest, or 0 when the package cannot be read.
     */
    public int getVersionCode()
    {
        try
        {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A package that cannot be read gives 0 rather than an exception.
            return 0;
        }
    }

    /**
     * A menu scene is up: the banner and interstitial are loaded as their pacing allows.
     */
    public void onMenuLoaded()
    {
        // The game calls these host methods from libGDX's render thread. Android views and dialogs
        // may only be touched on the UI thread, hence runOnUiThread.
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                adManager.loadBannerAd();
            }
        });
    }

    /**
     * The banner shows in the menus and hides in the options.
     */
    public void setOptionsMode(final boolean optionsMode)
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Options mode true hides the banner; false shows it.
                adManager.setBannerVisible(!optionsMode);
            }
        });
    }

    public void share()
    {
        runOnUiThread(new ShareAppRunnable(this));
    }

    public void showMoreGames()
    {
        final MainActivity activity = this;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                RatingDialogs.showMoreDialog(activity);
            }
        });
    }

    /**
     * Shows the Outbox record: the best time of each map and the distance achievements.
     */
    public void showHighscores()
    {
        runOnUiThread(new SafeUpdateRunnable(updateHost));
    }

    /**
     * Shows the record the loader read.
     */
    void refresh()
    {
        final Outbox record = loader.record;
        String text = "";
        final float[] times = {record.timeMap1, record.timeMap2, record.timeMap3, record.timeMap4};
        for (int i = 0; i < times.length; i++)
        {
            // A time of 0 or less means the map has no best time yet, so it is left out. Maps are
            // numbered from 1: index 0 is map 1.
            if (times[i] > 0.0f)
            {
                text += getString(R.string.besttime, i + 1, times[i]) + "\n";
            }
        }
        final boolean[] distances = {record.distance5km, record.distance10km, record.distance50km, record.distance100km, record.distance500km};
        // Must keep the order and length of distances above, because kilometres[i] labels
        // distances[i].
        final int[] kilometres = {5, 10, 50, 100, 500};
        for (int i = 0; i < distances.length; i++)
        {
            if (distances[i])
            {
                text += getString(R.string.distance, kilometres[i]) + "\n";
            }
        }
        // An empty record replaces everything built above with the no-records text.
        if (record.isEmpty())
        {
            text = getString(R.string.norecords);
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.highscores));
        // trim drops the newline after the last line.
        alertBuilder.setMessage(text.trim());
        alertBuilder.setPositiveButton(getString(android.R.string.ok), null);
        DialogPresenter.show(alertBuilder.create());
    }

    /**
     * The Android menu key opens the activity's options menu.
     */
    public void onMenuKey()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                openOptionsMenu();
            }
        });
    }

    /**
     * Having finished the last map, the player is asked to rate the game.
     */
    public void onLastMapCompleted()
    {
        final MainActivity activity = this;
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                RatingDialogs.showRateDialog(activity);
            }
        });
    }

    /**
     * From the fifth stage on, an interstitial follows the stage, after the wait dialog.
     */
    public void onLateStageCompleted()
    {
        runOnUiThread(new Runnable()
        {
            public void run()
            {
                // 3000L goes to showInterstitialAfter as its wait. The listener only logs when the
                // ad closes.
                adManager.showInterstitialAfter(interstitialDone, 3000L);
            }
        });
    }

    // The key of the bundled data files; ByteScrambler passes the files through unchanged.
    static final String key = "mxmotocross";

    AdManager adManager;
    UpdateHost updateHost;
    RecordLoader loader;
    /**
     * One listener serves every interstitial.
     */
    final AdController.AdCompletionListener interstitialDone = new InterstitialDoneListener();
}
