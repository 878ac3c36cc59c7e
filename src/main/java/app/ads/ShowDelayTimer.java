package app.ads;

import android.os.CountDownTimer;

/**
 * Timer used by {@link AdManager#showInterstitialAfter}; shows the interstitial
 * with the pending listener when it finishes.
 */
final class ShowDelayTimer extends CountDownTimer {

    final AdManager owner;

    ShowDelayTimer(AdManager owner, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    /**
     * Reads pendingCallback at finish time, so the latest listener wins.
     */
    @Override
    public void onFinish() {
        // showInterstitial checks again; if an ad can no longer be shown, it dismisses the dialog
        // and calls the listener.
        AdManager.showInterstitial(owner, owner.pendingCallback);
    }
}
