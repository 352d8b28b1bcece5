/*
 * Stand-in for com.google.android.gms.maps.model.Marker (Google Play services maps, DESIGN.md §4):
 * a marker GoogleMap.addMarker made, with its id and the options it was given.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final String id;
    private final MarkerOptions options;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }
}
