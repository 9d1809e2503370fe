// Stand-in for Google Mobile Ads' AdRequest: no ad service is reached; it only carries what the app sets.
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    final Location location;

    private AdRequest(Location location) {
        this.location = location;
    }

    public static final class Builder {
        private Location location;

        /**
         * Ignores the id; Google Mobile Ads keeps it as a test device.
         */
        public Builder addTestDevice(String device) {
            return this;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(location);
        }
    }
}
