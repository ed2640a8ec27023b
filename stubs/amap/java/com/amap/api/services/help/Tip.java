// Stand-in for the AMap SDK's Tip: one input-tip place.
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

/**
 * Unlike the SDK's Tip, which is Parcelable, this plain class cannot be put into a Bundle or an
 * Intent extra.
 */
public class Tip {
  private String poiId;
  private String name;
  private String address;
  private String district;
  private String adcode;
  private String typeCode;
  private LatLonPoint point;

  public String getPoiID() {
    return poiId;
  }

  public void setID(String id) {
    poiId = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public String getDistrict() {
    return district;
  }

  public void setDistrict(String district) {
    this.district = district;
  }

  public String getAdcode() {
    return adcode;
  }

  public void setAdcode(String adcode) {
    this.adcode = adcode;
  }

  public String getTypeCode() {
    return typeCode;
  }

  public void setTypeCode(String typeCode) {
    this.typeCode = typeCode;
  }

  public LatLonPoint getPoint() {
    return point;
  }

  public void setPostion(LatLonPoint point) {
    this.point = point;
  }
}
