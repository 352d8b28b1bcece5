/* Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Play services maps, DESIGN.md §4). */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
