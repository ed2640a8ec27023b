// Stand-in for the AMap SDK's GeocodeSearch: names the district of a point from the stand-in's data.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.AmapData;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;
import org.json.JSONObject;

public class GeocodeSearch {
  public interface OnGeocodeSearchListener {
    void onRegeocodeSearched(RegeocodeResult result, int code);

    void onGeocodeSearched(GeocodeResult result, int code);
  }

  private OnGeocodeSearchListener listener;

  public GeocodeSearch(Context context) throws AMapException {
    ServiceSettings.checkPrivacy();
  }

  public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
    this.listener = listener;
  }

  /** Answers on the main looper; a point with no district within the radius gets the failure code. */
  public void getFromLocationAsyn(RegeocodeQuery query) {
    LatLonPoint point = query.getPoint();
    JSONObject district = point == null ? null
        : AmapData.district(point.getLatitude(), point.getLongitude(), query.getRadius());
    RegeocodeResult result = new RegeocodeResult(query, district == null ? null : new RegeocodeAddress(district));
    int code = district == null ? AMapException.CODE_AMAP_CLIENT_UNKNOWN_ERROR : AMapException.CODE_AMAP_SUCCESS;
    new Handler(Looper.getMainLooper()).post(() -> {
      if (listener != null) listener.onRegeocodeSearched(result, code);
    });
  }
}
