package com.google.ads.mediation.admob;

/** Stand-in for the AdMob mediation adapter (not served here); requests name it as the key of their extras. */
public final class AdMobAdapter {
}
