// Stand-in for the AMap SDK's AMap: the map's state (type, render rate, UI settings, overlays,
// camera, location style), painted by its view and captured by screen shots.
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class AMap {
  public static final int MAP_TYPE_NORMAL = 1;
  public static final int MAP_TYPE_NIGHT = 3;
  public static final int MAP_TYPE_NAVI = 4;

  public interface OnMapScreenShotListener {
    void onMapScreenShot(Bitmap bitmap);

    void onMapScreenShot(Bitmap bitmap, int status);
  }

  private final View view;
  private final UiSettings uiSettings = new UiSettings();
  private final List<Marker> markers = new ArrayList<>();
  private final List<Polyline> polylines = new ArrayList<>();
  private int mapType = MAP_TYPE_NORMAL;
  private int renderFps = 60;
  private boolean myLocationEnabled;
  private float myLocationRotateAngle;
  private boolean trafficEnabled;
  private MyLocationStyle myLocationStyle = new MyLocationStyle();
  private CameraPosition camera = new CameraPosition(new LatLng(39.90865, 116.39751), 10f);

  /** Stand-in: a map belongs to the view that shows it. */
  public AMap(View view) {
    this.view = view;
  }

  public int getMapType() {
    return mapType;
  }

  public void setMapType(int mapType) {
    this.mapType = mapType;
    view.invalidate();
  }

  /**
   * Only stored: drawing here follows the view's invalidations, whereas the SDK renders the map at
   * the requested frame rate.
   */
  public void setRenderFps(int fps) {
    renderFps = fps;
  }

  /** Stand-in: the frame rate the map asks to be drawn at. */
  public int getRenderFps() {
    return renderFps;
  }

  public UiSettings getUiSettings() {
    return uiSettings;
  }

  public boolean isMyLocationEnabled() {
    return myLocationEnabled;
  }

  /**
   * Only stored, as are the rotate angle and location style: this map starts no locating and draws
   * no location marker, unlike the SDK.
   */
  public void setMyLocationEnabled(boolean enabled) {
    myLocationEnabled = enabled;
  }

  /** Degrees clockwise from north that the my-location arrow points. */
  public void setMyLocationRotateAngle(float angle) {
    myLocationRotateAngle = angle;
  }

  public void setMyLocationStyle(MyLocationStyle style) {
    myLocationStyle = style;
  }

  public boolean isTrafficEnabled() {
    return trafficEnabled;
  }

  /**
   * Only stored: no traffic layer is drawn here, unlike the SDK.
   */
  public void setTrafficEnabled(boolean enabled) {
    trafficEnabled = enabled;
  }

  public void clear() {
    markers.clear();
    polylines.clear();
    view.invalidate();
  }

  public Polyline addPolyline(PolylineOptions options) {
    Polyline line = new Polyline(this, options);
    polylines.add(line);
    view.invalidate();
    return line;
  }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = new Marker(this, options);
    markers.add(marker);
    view.invalidate();
    return marker;
  }

  /** Stand-in: drops an overlay that removed itself. */
  public void remove(Object overlay) {
    markers.remove(overlay);
    polylines.remove(overlay);
    view.invalidate();
  }

  public void moveCamera(CameraUpdate update) {
    CameraPosition next = update.change.apply(camera, view.getWidth(), view.getHeight());
    camera = new CameraPosition(next.target, Math.max(3f, Math.min(20f, next.zoom)));
    view.invalidate();
  }

  public CameraPosition getCameraPosition() {
    return camera;
  }

  /** Draws the view into a bitmap on the main looper; null with status 0 while it has no size. */
  public void getMapScreenShot(OnMapScreenShotListener listener) {
    new Handler(Looper.getMainLooper()).post(() -> {
      Bitmap bitmap = null;
      if (view.getWidth() > 0 && view.getHeight() > 0 && MapsInitializer.privacyAgreed()) {
        bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
      }
      listener.onMapScreenShot(bitmap, bitmap == null ? 0 : 1);
    });
  }

  /** Stand-in: paints the ground, polylines and markers through a Web Mercator camera. */
  public void draw(Canvas canvas, boolean night) {
    if (!MapsInitializer.privacyAgreed()) return;
    // A plain background takes the place of the SDK's map tiles and labels, and only the night
    // flag changes it.
    canvas.drawColor(night ? 0xFF1B2430 : 0xFFF2EFE9);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    for (Polyline line : polylines) {
      Path path = new Path();
      for (LatLng point : line.getPoints()) {
        PointF at = toScreen(point);
        if (path.isEmpty()) path.moveTo(at.x, at.y); else path.lineTo(at.x, at.y);
      }
      paint.setColor(line.getColor());
      paint.setStrokeWidth(line.getWidth());
      canvas.drawPath(path, paint);
    }
    for (Marker marker : markers) {
      Bitmap icon = marker.getIcon().getBitmap();
      PointF at = toScreen(marker.getPosition());
      canvas.drawBitmap(icon, at.x - icon.getWidth() / 2f, at.y - icon.getHeight(), null);
    }
  }

  private PointF toScreen(LatLng point) {
    double world = 256 * Math.pow(2, camera.zoom);
    double x = (point.longitude - camera.target.longitude) / 360 * world;
    double y = (mercator(camera.target.latitude) - mercator(point.latitude)) / (2 * Math.PI) * world;
    return new PointF((float) (x + view.getWidth() / 2.0), (float) (y + view.getHeight() / 2.0));
  }

  static double mercator(double latitude) {
    return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
  }

  @Override
  public String toString() {
    return "AMap{type=" + mapType + ", renderFps=" + renderFps + ", myLocation=" + myLocationEnabled + "@" + myLocationRotateAngle
        + ", traffic=" + trafficEnabled + ", " + uiSettings + ", " + myLocationStyle + ", " + camera
        + ", polylines=" + polylines + ", markers=" + markers + "}";
  }
}
