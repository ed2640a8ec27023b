// Stand-in for the AMap SDK's MapView: a view that shows its AMap and follows the host's lifecycle.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

public class MapView extends View {
  private final AMap map = new AMap(this);
  private String lifecycle = "new";

  public MapView(Context context) {
    super(context);
  }

  public AMap getMap() {
    return map;
  }

  public void onCreate(Bundle savedInstanceState) {
    lifecycle = "created";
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
    map.clear();
  }

  /** Stand-in: new, created, resumed, paused or destroyed. */
  public String getLifecycleState() {
    return lifecycle;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (!lifecycle.equals("new") && !lifecycle.equals("destroyed")) {
      map.draw(canvas, map.getMapType() == AMap.MAP_TYPE_NIGHT);
    }
  }

  @Override
  public String toString() {
    return "MapView{" + lifecycle + ", " + map + "}";
  }
}
