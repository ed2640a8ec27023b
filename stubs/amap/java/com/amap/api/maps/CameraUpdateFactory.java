// Stand-in for the AMap SDK's CameraUpdateFactory: zoom, centre and fit-to-bounds camera changes.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
  public static CameraUpdate zoomTo(float zoom) {
    return new CameraUpdate((current, width, height) -> new CameraPosition(current.target, zoom));
  }

  public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
    return new CameraUpdate((current, width, height) -> new CameraPosition(target, zoom));
  }

  /** Centres the bounds and takes the largest zoom at which they fit inside the padding. */
  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
    return new CameraUpdate((current, width, height) -> {
      double south = AMap.mercator(bounds.southwest.latitude);
      double north = AMap.mercator(bounds.northeast.latitude);
      double spanX = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9) / 360;
      double spanY = Math.max(north - south, 1e-9) / (2 * Math.PI);
      double zoom = Math.min(
          log2(Math.max(width - 2 * padding, 1) / (256 * spanX)),
          log2(Math.max(height - 2 * padding, 1) / (256 * spanY)));
      double latitude = Math.toDegrees(2 * Math.atan(Math.exp((south + north) / 2)) - Math.PI / 2);
      double longitude = (bounds.southwest.longitude + bounds.northeast.longitude) / 2;
      return new CameraPosition(new LatLng(latitude, longitude), (float) zoom);
    });
  }

  private static double log2(double value) {
    return Math.log(value) / Math.log(2);
  }
}
