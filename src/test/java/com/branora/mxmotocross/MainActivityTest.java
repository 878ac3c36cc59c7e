/*
 * Starts MainActivity under Robolectric through its full setup and checks the Android-side jobs:
 * the layout of the game view and banner, sharing, the more-games and rating dialogs, the
 * highscore dialog, the interstitial, the banner in options mode and the options menu. Dialogs are
 * read back through Robolectric's latest-dialog shadows. Each button click is followed by idling
 * the main looper so the work it posts runs before the assertions.
 */
package com.branora.mxmotocross;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.Gdx;
import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The Android jobs, with MainActivity started as Android starts it. app.ads is instrumented so
 * that the ads' clock is Robolectric's, which idling moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.ads")
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() {
        // The flag is cleared before each test so the rating dialog may show. The rate test clears
        // it again before each new request.
        RatingDialogs.rateHidden = false;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idling after the click runs what the button's listener posted, such as starting an activity,
     * before the test checks for it.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * idleFor moves Robolectric's clock. Because app.ads is instrumented, the ads' delays follow
     * this clock.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void comesUpWithTheGameViewAndTheBanner() {
        assertSame(activity, Gdx.app);
        // The content view's first child is the layout: the GL surface at index 0 and the banner
        // at index 1.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(0) instanceof GLSurfaceView);
        assertTrue(layout.getChildAt(1) instanceof AdView);
        assertEquals(View.VISIBLE, layout.getChildAt(1).getVisibility());
        // The banner is a strip over the game, not a cover.
        assertTrue(layout.getChildAt(1).getHeight() > 0 && layout.getChildAt(1).getHeight() < layout.getHeight() / 4);
    }

    @Test
    public void shareOpensTheChooserWithTextAndStoreLink() {
        // The chooser wraps an ACTION_SEND intent whose text starts with the app name and share
        // string and ends with the store link.
        activity.share();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(activity.getString(R.string.app_name) + " " + activity.getString(R.string.share_string)));
        assertTrue(text.endsWith("http://play.google.com/store/apps/details?id=com.branora.mxmotocross"));
    }

    @Test
    public void moreGamesOkOpensTheStorePage() {
        // OK on the more-games dialog starts an ACTION_VIEW intent for the store page.
        activity.showMoreGames();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.branora.mxmotocross", store.getDataString());
    }

    @Test
    public void offlineNeitherMoreGamesNorRateDialogOpens() {
        // With no active network the device counts as offline, so neither call opens a dialog and
        // the latest dialog stays null.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.showMoreGames();
        activity.onLastMapCompleted();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateDialogComesBackAfterLaterButNotAfterNeverOrRate() {
        // Later closes the dialog and a new one shows on the next call. Never closes it and the
        // next call shows nothing new, so the latest dialog is still the same one.
        activity.onLastMapCompleted();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ratelater), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);

        activity.onLastMapCompleted();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());
        assertEquals(activity.getString(R.string.ratedeny), again.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        click(again, DialogInterface.BUTTON_NEUTRAL);

        activity.onLastMapCompleted();
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());

        // Rating opens the store page and the dialog does not come back either.
        RatingDialogs.rateHidden = false;
        // Clearing these preferences and the flag lets the dialog show again after Never.
        activity.getSharedPreferences("apprater", 0).edit().clear().commit();
        activity.onLastMapCompleted();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        click(rate, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        RatingDialogs.rateHidden = false;
        activity.onLastMapCompleted();
        // After Rate the dialog stays away even with the flag reset, so that choice is kept beyond
        // the flag.
        assertSame(rate, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void highscoresShowTheRecord() {
        // No record file yet: a fresh record, nothing in it.
        activity.showHighscores();
        // With no record saved yet, the dialog shows the no-records text.
        assertEquals(activity.getString(R.string.norecords), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        Outbox record = new Outbox();
        record.updateLeaderboards(42.5f, 2);
        record.updateArchievements(12.0f);
        Outbox.saveLocal(record, activity);

        activity.showHighscores();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // The message is the best time for stage 2 (42.5 s) followed by two distance lines, 5 and
        // 10, joined by newlines.
        assertEquals(activity.getString(R.string.besttime, 2, 42.5f) + "\n" + activity.getString(R.string.distance, 5) + "\n" + activity.getString(R.string.distance, 10), message);
    }

    @Test
    public void interstitialFollowsALateStageAfterTheWaitDialog() {
        ShadowLog.clear();
        // Robolectric's clock moves 5 s before the late stage ends and 3 s after it. By then the
        // wait dialog has closed, and the AdmobAds log shows the interstitial both shown and done.
        idle(5000L);
        activity.onLateStageCompleted();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        idle(3000L);
        assertFalse(wait.isShowing());
        assertTrue(ShadowLog.getLogsForTag("AdmobAds").stream().anyMatch(log -> log.msg.equals("Ad showed fullscreen content.")));
        assertTrue(ShadowLog.getLogsForTag("AdmobAds").stream().anyMatch(log -> log.msg.equals("Interstitial done.")));
    }

    @Test
    public void bannerShowsInMenusAndNotInOptions() {
        // Options mode hides the banner with GONE, and leaving it shows the banner again.
        View banner = activity.adManager.getBannerView();
        activity.setOptionsMode(true);
        assertEquals(View.GONE, banner.getVisibility());
        activity.setOptionsMode(false);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void menuKeyOpensTheOptionsMenu() {
        // The options menu is only created once the menu key is handled.
        assertNull(shadowOf(activity).getOptionsMenu());
        activity.onMenuKey();
        assertNotNull(shadowOf(activity).getOptionsMenu());
    }
}
