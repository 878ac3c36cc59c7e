package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Looper;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdSize;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import adbase.ConsentHelper;

/**
 * The pacing of AdManager: interstitials at least 120 s apart (the first 5 s after attaching),
 * unforced loads at least 10 s apart, forced loads at any time, nothing while consent is unknown;
 * and the banner and wait dialog it builds for an activity.
 * app.ads is instrumented so that its clock is Robolectric's, which idling moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.ads")
public class AdManagerPacingTest {
    private Activity activity;
    private AdManager ads;
    /**
     * How often an interstitial listener has run.
     */
    private int completed;

    @Before
    public void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Consent status is read before the manager attaches, so it paces with known consent.
        ConsentHelper.update(activity);
        ads = new AdManager();
        ads.attachActivity(activity);
    }

    @After
    public void restoreConsent() {
        // Puts consent back to NON_PERSONALIZED after a test set it to UNKNOWN.
        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        ConsentHelper.update(activity);
    }

    private static void idle(long millis) {
        // Moves Robolectric's clock, which app.ads reads, and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Asks for an interstitial after 1 s; true when one was shown and the listener waited for it to close. */
    private boolean shown() {
        int before = completed;
        ads.showInterstitialAfter(() -> completed++, 1000L);
        // The listener ran at once: no interstitial could be shown.
        if (completed > before) {
            return false;
        }
        idle(1000L);
        assertTrue("the listener runs once the interstitial closed", completed == before + 1);
        return true;
    }

    @Test
    public void interstitialsAre120SecondsApartTheFirstFiveSecondsAfterAttaching() {
        // Within the first 5 s after attaching nothing shows.
        assertFalse(shown());
        idle(5000L);
        assertTrue(shown());
        // Right after one was shown, the next ask is refused.
        assertFalse(shown());
        // Still short of 120 s since the last interstitial; 2 s more passes it.
        idle(118000L);
        assertFalse(shown());
        idle(2000L);
        assertTrue(shown());
    }

    @Test
    public void unforcedLoadsAreTenSecondsApart() {
        // A forced load sets the last-load time; destroyAds drops the loaded ad, so the next asks
        // must load again.
        ads.reloadAds();
        ads.destroyAds();
        ads.resumeAds();
        idle(5000L);
        // No ad is held and the last load was 5 s ago: asking loads none.
        assertFalse(shown());
        assertFalse(shown());
        idle(5000L);
        // 10 s on, asking loads one, which the next ask shows.
        assertFalse(shown());
        assertTrue(shown());
    }

    @Test
    public void forcedLoadIgnoresTheTenSecondGap() {
        ads.reloadAds();
        ads.destroyAds();
        ads.resumeAds();
        idle(5000L);
        // Forced, only 5 s after the last load.
        ads.reloadAds();
        assertTrue(shown());
    }

    @Test
    public void pausedOrWithoutConsentNoInterstitialShows() {
        idle(5000L);
        ads.pauseAds();
        assertFalse(shown());

        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.UNKNOWN);
        ConsentHelper.update(activity);
        // A manager attached while consent is UNKNOWN; its attach window passes below, and even a
        // forced load shows nothing.
        AdManager unconsented = new AdManager();
        unconsented.attachActivity(activity);
        ads = unconsented;
        idle(5000L);
        ads.reloadAds();
        assertFalse(shown());
    }

    @Test
    public void anActivityAttachedAfterADestroyWaitsInItsOwnDialog() {
        ads.destroyAds();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        ads.attachActivity(next);
        idle(5000L);
        ads.showInterstitialAfter(() -> completed++, 1000L);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // The dialog's context wraps the newly attached activity, not the one attached before the
        // destroy.
        assertSame(next, ((ContextWrapper) wait.getContext()).getBaseContext());
    }

    @Test
    @Config(qualifiers = "w400dp-h700dp")
    public void aBannerWithNoSetSizeIsAsWideAsTheScreen() {
        // null asks for the adaptive banner; finally restores BANNER, the size the other tests
        // use.
        BannerSize.bannerSize = null;
        try {
            AdManager adaptive = new AdManager();
            adaptive.attachActivity(activity);
            assertEquals(activity.getResources().getDisplayMetrics().widthPixels, adaptive.getBannerView().getMinimumWidth());
        } finally {
            BannerSize.bannerSize = AdSize.BANNER;
        }
    }
}
