// Stand-in for the AMap SDK's LocalWeatherLive: a live weather observation.
package com.amap.api.services.weather;

import org.json.JSONObject;

/**
 * There are only four getters here; the SDK's getters for province, adcode, wind and humidity are
 * absent.
 */
public class LocalWeatherLive {
  private final JSONObject district;
  private final JSONObject live;

  LocalWeatherLive(JSONObject district, JSONObject live) {
    this.district = district;
    this.live = live;
  }

  public String getCity() {
    return district.optString("district");
  }

  public String getWeather() {
    return live.optString("weather");
  }

  public String getTemperature() {
    return live.optString("temperature");
  }

  public String getReportTime() {
    return live.optString("reportTime");
  }
}
