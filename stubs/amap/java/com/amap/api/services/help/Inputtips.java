// Stand-in for the AMap SDK's Inputtips: places of the stand-in's data whose name or address holds
// the typed text, those in the asked city first; without a connected network the name lookup fails.
package com.amap.api.services.help;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.AmapData;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Whether the device is online is judged only from the active network info, while the SDK's
 * request goes out to AMap's server. Under Robolectric, a test therefore switches between the
 * online and offline answers through ShadowConnectivityManager's active network.
 */
public class Inputtips {
  public interface InputtipsListener {
    void onGetInputtips(List<Tip> tips, int code);
  }

  private final Context context;
  private final InputtipsQuery query;
  private InputtipsListener listener;

  public Inputtips(Context context, InputtipsQuery query) throws AMapException {
    ServiceSettings.checkPrivacy();
    this.context = context;
    this.query = query;
  }

  public void setInputtipsListener(InputtipsListener listener) {
    this.listener = listener;
  }

  /** Answers on the main looper; offline the unknown-host code, blank text the failure code, text nothing holds none. */
  public void requestInputtipsAsyn() {
    String keyword = query.getKeyword() == null ? "" : query.getKeyword().trim().toLowerCase(Locale.ROOT);
    String city = query.getCity() == null ? "" : query.getCity().trim();
    List<Tip> inCity = new ArrayList<>();
    List<Tip> elsewhere = new ArrayList<>();
    NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
    boolean online = network != null && network.isConnected();
    JSONArray places = AmapData.places();
    for (int i = 0; i < places.length() && online && !keyword.isEmpty(); i++) {
      JSONObject place = places.optJSONObject(i);
      String name = place.optString("name");
      String address = place.optString("address");
      if (!name.toLowerCase(Locale.ROOT).contains(keyword) && !address.toLowerCase(Locale.ROOT).contains(keyword)) continue;
      double latitude = place.optDouble("lat");
      double longitude = place.optDouble("lng");
      JSONObject district = AmapData.district(latitude, longitude, 0);
      Tip tip = new Tip();
      tip.setID(place.optString("id"));
      tip.setName(name);
      tip.setAddress(address);
      tip.setTypeCode(place.optString("type"));
      tip.setPostion(new LatLonPoint(latitude, longitude));
      boolean wanted = false;
      if (district != null) {
        String province = district.optString("province");
        String cityName = district.optString("city");
        tip.setDistrict((province.equals(cityName) ? "" : province) + cityName + district.optString("district"));
        tip.setAdcode(district.optString("adcode"));
        wanted = !city.isEmpty() && (city.equals(district.optString("adcode")) || city.equals(cityName)
            || city.equals(district.optString("district")) || city.equals(district.optString("citycode")));
      }
      (wanted ? inCity : elsewhere).add(tip);
    }
    inCity.addAll(elsewhere);
    int code = !online ? AMapException.CODE_AMAP_CLIENT_UNKNOWHOST_EXCEPTION
        : keyword.isEmpty() ? AMapException.CODE_AMAP_CLIENT_UNKNOWN_ERROR : AMapException.CODE_AMAP_SUCCESS;
    new Handler(Looper.getMainLooper()).post(() -> {
      if (listener != null) listener.onGetInputtips(inCity, code);
    });
  }
}
