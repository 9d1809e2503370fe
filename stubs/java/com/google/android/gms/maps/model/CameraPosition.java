// Stand-in for Google Maps' CameraPosition: target is the map centre.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;

    /**
     * Only the target is kept, unlike Google Maps, whose CameraPosition also holds zoom, tilt and
     * bearing.
     */
    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
