// Stand-in for the AMap SDK's Polyline: a line on a map.
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;
import java.util.List;

public final class Polyline {
  private final AMap map;
  private final PolylineOptions options;

  public Polyline(AMap map, PolylineOptions options) {
    this.map = map;
    this.options = options;
  }

  public List<LatLng> getPoints() {
    return options.getPoints();
  }

  public float getWidth() {
    return options.getWidth();
  }

  public int getColor() {
    return options.getColor();
  }

  public void remove() {
    map.remove(this);
  }

  @Override
  public String toString() {
    return "polyline{points=" + getPoints() + ", width=" + getWidth() + ", color=#"
        + Integer.toHexString(getColor()) + "}";
  }
}
