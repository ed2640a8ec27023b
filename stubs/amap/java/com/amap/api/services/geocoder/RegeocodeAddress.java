// Stand-in for the AMap SDK's RegeocodeAddress: the district a point lies in.
package com.amap.api.services.geocoder;

import org.json.JSONObject;

public class RegeocodeAddress {
  private final JSONObject district;

  RegeocodeAddress(JSONObject district) {
    this.district = district;
  }

  public String getAdCode() {
    return district.optString("adcode");
  }

  public String getCountry() {
    return district.optString("country");
  }

  public String getProvince() {
    return district.optString("province");
  }

  public String getCity() {
    return district.optString("city");
  }
}
