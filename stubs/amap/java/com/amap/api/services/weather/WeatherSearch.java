// Stand-in for the AMap SDK's WeatherSearch: live weather of a district from the stand-in's data.
package com.amap.api.services.weather;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.AmapData;
import com.amap.api.services.core.ServiceSettings;
import org.json.JSONObject;

public class WeatherSearch {
  public interface OnWeatherSearchListener {
    void onWeatherLiveSearched(LocalWeatherLiveResult result, int code);

    void onWeatherForecastSearched(LocalWeatherForecastResult result, int code);
  }

  private OnWeatherSearchListener listener;
  private WeatherSearchQuery query;

  public WeatherSearch(Context context) throws AMapException {
    ServiceSettings.checkPrivacy();
  }

  public void setOnWeatherSearchListener(OnWeatherSearchListener listener) {
    this.listener = listener;
  }

  public WeatherSearchQuery getQuery() {
    return query;
  }

  public void setQuery(WeatherSearchQuery query) {
    this.query = query;
  }

  /**
   * Answers on the main looper. A city the data lacks, one without an observation, or a forecast
   * request gets the failure code.
   */
  public void searchWeatherAsyn() {
    JSONObject district = AmapData.district(query.getCity());
    JSONObject live = district == null ? null : AmapData.weather(district.optString("adcode"));
    boolean forecast = query.getType() != WeatherSearchQuery.WEATHER_TYPE_LIVE;
    int code = live == null || forecast ? AMapException.CODE_AMAP_CLIENT_UNKNOWN_ERROR : AMapException.CODE_AMAP_SUCCESS;
    new Handler(Looper.getMainLooper()).post(() -> {
      if (listener == null) return;
      if (forecast) {
        listener.onWeatherForecastSearched(null, code);
      } else {
        listener.onWeatherLiveSearched(live == null ? null : new LocalWeatherLiveResult(new LocalWeatherLive(district, live)), code);
      }
    });
  }
}
