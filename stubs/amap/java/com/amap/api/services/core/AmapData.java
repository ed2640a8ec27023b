// Stand-in internals: the data set (amap-data.json on the class path) that the stand-in's
// geocoding, input tips, live weather and location addresses search.
package com.amap.api.services.core;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AmapData {
  private static JSONObject data;

  private static synchronized JSONObject data() {
    if (data == null) {
      try (InputStream in = AmapData.class.getClassLoader().getResourceAsStream("amap-data.json")) {
        data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new IllegalStateException("amap-data.json unreadable", e);
      }
    }
    return data;
  }

  /**
   * The district nearest the point within radius metres, the smaller one when several hold it;
   * null when none is that close.
   */
  public static JSONObject district(double latitude, double longitude, double radius) {
    JSONArray districts = data().optJSONArray("districts");
    JSONObject best = null;
    double bestAway = 0;
    double bestArea = 0;
    for (int i = 0; i < districts.length(); i++) {
      JSONObject district = districts.optJSONObject(i);
      JSONArray box = district.optJSONArray("bounds");
      double lat = Math.max(box.optDouble(0), Math.min(box.optDouble(2), latitude));
      double lng = Math.max(box.optDouble(1), Math.min(box.optDouble(3), longitude));
      double away = meters(latitude, longitude, lat, lng);
      double area = (box.optDouble(2) - box.optDouble(0)) * (box.optDouble(3) - box.optDouble(1));
      if (away > radius) continue;
      if (best == null || away < bestAway || (away == bestAway && area < bestArea)) {
        best = district;
        bestAway = away;
        bestArea = area;
      }
    }
    return best;
  }

  /** The district with this adcode or name, or null. */
  public static JSONObject district(String adcodeOrName) {
    JSONArray districts = data().optJSONArray("districts");
    for (int i = 0; i < districts.length(); i++) {
      JSONObject district = districts.optJSONObject(i);
      if (district.optString("adcode").equals(adcodeOrName) || district.optString("district").equals(adcodeOrName)) {
        return district;
      }
    }
    return null;
  }

  public static JSONArray places() {
    return data().optJSONArray("places");
  }

  /** The live observation for the adcode, or null. */
  public static JSONObject weather(String adcode) {
    return data().optJSONObject("weather").optJSONObject(adcode);
  }

  private static double meters(double lat1, double lng1, double lat2, double lng2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLng = Math.toRadians(lng2 - lng1);
    double h = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
    return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
  }
}
