// Stand-in for the AMap SDK's UiSettings: which map controls show.
package com.amap.api.maps;

/**
 * Flags only; the SDK draws these controls, this stub draws none.
 */
public class UiSettings {
  private boolean zoomControls = true;
  private boolean compass;
  private boolean scaleControls;

  public boolean isZoomControlsEnabled() {
    return zoomControls;
  }

  public void setZoomControlsEnabled(boolean enabled) {
    zoomControls = enabled;
  }

  public boolean isCompassEnabled() {
    return compass;
  }

  public void setCompassEnabled(boolean enabled) {
    compass = enabled;
  }

  public boolean isScaleControlsEnabled() {
    return scaleControls;
  }

  public void setScaleControlsEnabled(boolean enabled) {
    scaleControls = enabled;
  }

  @Override
  public String toString() {
    return "ui{zoomControls=" + zoomControls + ", compass=" + compass + ", scale=" + scaleControls + "}";
  }
}
