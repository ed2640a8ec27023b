// Stand-in for the AMap SDK's AMapNaviView: the navigation map. It keeps its options and map,
// draws AMapNavi's route and the rider's position on it, and keeps the camera on the rider.
package com.amap.api.navi;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapException;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.enums.MapStyle;
import com.amap.api.navi.model.NaviLatLng;
import java.util.ArrayList;
import java.util.List;

public class AMapNaviView extends FrameLayout {
  private static final int ROUTE_COLOR = 0xFF1A84FF;

  private final AMap map = new AMap(this);
  private AMapNaviViewOptions options;
  private AMapNavi navi;
  private Polyline routeLine;
  private Marker car;
  private String lifecycle = "new";
  private final TextView back;
  private AMapNaviViewListener viewListener;
  private boolean locked = true;

  public AMapNaviView(Context context, AMapNaviViewOptions options) {
    super(context);
    this.options = options;
    setWillNotDraw(false);
    // The view's own back button, shown with the view's layout.
    back = new TextView(context);
    back.setText("返回");
    back.setPadding(24, 24, 24, 24);
    back.setOnClickListener(v -> {
      if (viewListener != null) viewListener.onNaviBackClick();
    });
    back.setVisibility(options.isLayoutVisible() ? VISIBLE : GONE);
    addView(back, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
  }

  public void setAMapNaviViewListener(AMapNaviViewListener listener) {
    viewListener = listener;
  }

  /** Shows the whole route and stops following the car until recoverLockMode. */
  public void displayOverview() {
    if (navi == null || navi.route == null) return;
    locked = false;
    LatLngBounds.Builder bounds = new LatLngBounds.Builder();
    for (NaviLatLng point : navi.route) bounds.include(new LatLng(point.getLatitude(), point.getLongitude()));
    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 48));
  }

  public void recoverLockMode() {
    locked = true;
    if (navi != null) onNaviChanged(navi);
  }

  public AMap getMap() {
    return map;
  }

  public AMapNaviViewOptions getViewOptions() {
    return options;
  }

  public void setViewOptions(AMapNaviViewOptions options) {
    this.options = options;
    back.setVisibility(options.isLayoutVisible() ? VISIBLE : GONE);
    if (navi != null) onNaviChanged(navi);
    invalidate();
  }

  public void onCreate(Bundle savedInstanceState) {
    lifecycle = "created";
    try {
      navi = AMapNavi.getInstance(getContext());
      navi.views.add(this);
      onNaviChanged(navi);
    } catch (AMapException e) {
      navi = null;
    }
  }

  public void onResume() {
    lifecycle = "resumed";
    invalidate();
  }

  public void onPause() {
    lifecycle = "paused";
  }

  public void onDestroy() {
    lifecycle = "destroyed";
    if (navi != null) navi.views.remove(this);
    navi = null;
    map.clear();
  }

  /** Stand-in: new, created, resumed, paused or destroyed. */
  public String getLifecycleState() {
    return lifecycle;
  }

  void onNaviChanged(AMapNavi navi) {
    if (routeLine != null) routeLine.remove();
    routeLine = null;
    if (options.autoDrawRoute && navi.route != null) {
      List<LatLng> points = new ArrayList<>();
      for (NaviLatLng point : navi.route) points.add(new LatLng(point.getLatitude(), point.getLongitude()));
      routeLine = map.addPolyline(new PolylineOptions().addAll(points).width(12f).color(ROUTE_COLOR));
    }
    if (car != null) car.remove();
    car = null;
    LatLng at = navi.position();
    if (at == null) return;
    car = map.addMarker(new MarkerOptions().position(at).icon(options.carBitmap != null
        ? BitmapDescriptorFactory.fromBitmap(options.carBitmap) : BitmapDescriptorFactory.defaultMarker(210f)));
    // The camera is centred on the car and, with autoChangeZoom set, keeps its current zoom; this
    // stub ignores pointToCenter and never changes the zoom itself, unlike the SDK's view, which
    // places the car at the given fraction of the view and adjusts the zoom on its own.
    if (options.autoLockCar && locked) {
      map.moveCamera(CameraUpdateFactory.newLatLngZoom(at,
          options.autoChangeZoom ? map.getCameraPosition().zoom : options.zoom));
    }
  }

  @Override
  public String toString() {
    return "AMapNaviView{" + lifecycle + ", style=" + options.mapStyle + (locked ? "" : ", overview") + ", " + map + "}";
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (!lifecycle.equals("new") && !lifecycle.equals("destroyed")) {
      map.draw(canvas, options.mapStyle == MapStyle.NIGHT || map.getMapType() == AMap.MAP_TYPE_NIGHT);
    }
  }
}
