// Stand-in for the AMap SDK's AMapLocationClient: answers from Android's LocationManager (its
// newest known fix, then updates), with the district from the stand-in's data; it keeps the
// location SDK's privacy flags and refuses to exist before the agreement.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.AmapData;
import org.json.JSONObject;

public class AMapLocationClient {
  private static boolean shown;
  private static boolean agreed;

  private final LocationManager manager;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final LocationListener fixes = this::deliver;
  private AMapLocationClientOption option = new AMapLocationClientOption();
  private AMapLocationListener listener;
  private boolean started;

  public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    shown = isContains && isShow;
  }

  public static void updatePrivacyAgree(Context context, boolean isAgree) {
    agreed = isAgree;
  }

  public AMapLocationClient(Context context) throws Exception {
    if (!shown || !agreed) throw new Exception("privacy agreement missing");
    manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
  }

  public void setLocationOption(AMapLocationClientOption option) {
    this.option = option;
  }

  public void setLocationListener(AMapLocationListener listener) {
    this.listener = listener;
  }

  public void startLocation() {
    stopLocation();
    started = true;
    try {
      Location newest = null;
      // Reads only Android's enabled providers, skipping the passive one, and delivers their
      // positions unshifted, whereas the SDK by default returns positions offset into China's
      // GCJ-02 datum.
      for (String provider : manager.getProviders(true)) {
        if (provider.equals(LocationManager.PASSIVE_PROVIDER)) continue;
        Location fix = manager.getLastKnownLocation(provider);
        if (fix != null && (newest == null || fix.getTime() > newest.getTime())) newest = fix;
        manager.requestLocationUpdates(provider, 2000L, 0f, fixes, Looper.getMainLooper());
      }
      Location known = newest;
      if (known != null) main.post(() -> deliver(known));
    } catch (SecurityException e) {
      main.post(() -> {
        if (started && listener != null) listener.onLocationChanged(new AMapLocation(12));
      });
    }
  }

  public void stopLocation() {
    started = false;
    manager.removeUpdates(fixes);
  }

  public void onDestroy() {
    stopLocation();
    listener = null;
  }

  private void deliver(Location fix) {
    if (!started) return;
    if (option.onceLocation) stopLocation();
    AMapLocation location = new AMapLocation(fix);
    JSONObject district = option.needAddress ? AmapData.district(fix.getLatitude(), fix.getLongitude(), 0) : null;
    if (district != null) {
      location.setAddress(district.optString("country"), district.optString("province"),
          district.optString("city"), district.optString("adcode"));
    }
    if (listener != null) listener.onLocationChanged(location);
  }
}
