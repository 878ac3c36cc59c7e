/*
 * Starts Mobile Ads SDK initialization for the given activity when run, with an AdInitListener
 * that calls MainActivity.initAds once it completes.
 */
package com.branora.mxmotocross;

import com.google.android.gms.ads.MobileAds;

public final class AdInitRunnable implements Runnable
{
    public final void run()
    {
        final MainActivity activity = this.activity;

        MobileAds.initialize(activity, new AdInitListener(activity));
    }

    public AdInitRunnable (final MainActivity mainActivity)
    {
        activity = mainActivity;
    }

    public final MainActivity activity;
}
