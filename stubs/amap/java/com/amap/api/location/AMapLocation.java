// Stand-in for the AMap SDK's AMapLocation: a fix with its error code and, when asked for, the
// district it lies in.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
  private int errorCode;
  private String country;
  private String province;
  private String city;
  private String adCode;

  AMapLocation(Location fix) {
    super(fix);
  }

  AMapLocation(int errorCode) {
    super("");
    this.errorCode = errorCode;
  }

  /** 0 for a fix; 12 when location access is refused. */
  public int getErrorCode() {
    return errorCode;
  }

  public String getCountry() {
    return country;
  }

  public String getProvince() {
    return province;
  }

  public String getCity() {
    return city;
  }

  public String getAdCode() {
    return adCode;
  }

  void setAddress(String country, String province, String city, String adCode) {
    this.country = country;
    this.province = province;
    this.city = city;
    this.adCode = adCode;
  }
}
