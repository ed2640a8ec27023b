// Stand-in for the AMap SDK's Marker: a marker on a map.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public final class Marker {
  private final AMap map;
  private final MarkerOptions options;

  public Marker(AMap map, MarkerOptions options) {
    this.map = map;
    this.options = options;
  }

  public LatLng getPosition() {
    return options.getPosition();
  }

  public BitmapDescriptor getIcon() {
    return options.getIcon();
  }

  public void remove() {
    map.remove(this);
  }

  @Override
  public String toString() {
    return "marker{" + getPosition() + ", " + getIcon() + "}";
  }
}
