// Stand-in for the AMap SDK's BitmapDescriptorFactory: pin images in a hue, or a given bitmap.
package com.amap.api.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public final class BitmapDescriptorFactory {
  /** A 24x36 pin filled with the hue (0-360). */
  public static BitmapDescriptor defaultMarker(float hue) {
    Bitmap bitmap = Bitmap.createBitmap(24, 36, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.HSVToColor(new float[] {hue, 1f, 1f}));
    Path pin = new Path();
    pin.addCircle(12f, 12f, 11f, Path.Direction.CW);
    pin.moveTo(3f, 18f);
    pin.lineTo(12f, 36f);
    pin.lineTo(21f, 18f);
    pin.close();
    canvas.drawPath(pin, paint);
    return new BitmapDescriptor(bitmap, "pin hue " + hue);
  }

  public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
    return new BitmapDescriptor(bitmap, "bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
  }
}
