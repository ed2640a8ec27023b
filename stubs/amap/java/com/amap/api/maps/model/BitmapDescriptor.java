// Stand-in for the AMap SDK's BitmapDescriptor: a marker's image.
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
  private final Bitmap bitmap;
  private final String description;

  BitmapDescriptor(Bitmap bitmap, String description) {
    this.bitmap = bitmap;
    this.description = description;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }

  @Override
  public String toString() {
    return description;
  }
}
