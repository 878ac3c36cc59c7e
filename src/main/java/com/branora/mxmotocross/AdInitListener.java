/*
 * Completion callback that AdInitRunnable passes to MobileAds.initialize; when the SDK reports it
 * is done, it ignores the status and hands the held activity to MainActivity.initAds.
 */
package com.branora.mxmotocross;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class AdInitListener implements OnInitializationCompleteListener
{
    public final void onInitializationComplete(final InitializationStatus initializationStatus)
    {
        MainActivity.initAds(activity);
    }

    public AdInitListener(final MainActivity mainActivity)
    {
        activity = mainActivity;
    }

    public final MainActivity activity;
}
