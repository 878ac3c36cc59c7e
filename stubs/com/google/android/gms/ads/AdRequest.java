package com.google.android.gms.ads;

import android.os.Bundle;

/** Stand-in for the AdMob SDK's ad request (not served here): a builder that keeps the extras. */
public final class AdRequest {
    final Bundle networkExtras = new Bundle();

    public static final class Builder {
        private final AdRequest request = new AdRequest();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            // Adapter class is ignored; the SDK keeps extras per adapter.
            request.networkExtras.putAll(extras);
            return this;
        }

        public AdRequest build() {
            return request;
        }
    }
}
