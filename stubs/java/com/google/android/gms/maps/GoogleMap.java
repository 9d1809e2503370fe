// Stand-in for Google Maps' map object: no map is drawn. It keeps a camera position and markers
// and writes them as plain text into the fragment's view; moving the camera is how a pan is made.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final TextView view;
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private CameraPosition position = new CameraPosition(new LatLng(0, 0));

    GoogleMap(TextView view) {
        this.view = view;
        show();
    }

    public void moveCamera(CameraUpdate update) {
        position = new CameraPosition(update.target);
        show();
    }

    public CameraPosition getCameraPosition() {
        return position;
    }

    /**
     * Returns nothing here, unlike Google Maps, where addMarker returns the Marker it placed.
     */
    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder("Map centre " + position.target.latitude + ", " + position.target.longitude);
        for (MarkerOptions marker : markers) {
            text.append("\n\u25CF ").append(marker.title).append(" (").append(marker.snippet).append(") ")
                    .append(marker.position.latitude).append(", ").append(marker.position.longitude);
        }
        view.setText(text);
    }
}
