package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK's ad error (not served here). */
public class AdError {
}
