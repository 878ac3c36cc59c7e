package com.google.android.gms.ads;

/** Stand-in for the AdMob SDK's load error (not served here). */
public class LoadAdError extends AdError {
}
