// Stand-in for the AMap SDK's MarkerOptions: where a marker goes and its image.
package com.amap.api.maps.model;

public final class MarkerOptions {
  private LatLng position;
  private BitmapDescriptor icon;

  public MarkerOptions position(LatLng position) {
    this.position = position;
    return this;
  }

  public MarkerOptions icon(BitmapDescriptor icon) {
    this.icon = icon;
    return this;
  }

  public LatLng getPosition() {
    return position;
  }

  /** The red pin when no icon was set. */
  public BitmapDescriptor getIcon() {
    if (icon == null) icon = BitmapDescriptorFactory.defaultMarker(0f);
    return icon;
  }
}
