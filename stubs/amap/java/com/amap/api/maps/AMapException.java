// Stand-in for the AMap SDK's com.amap.api.maps.AMapException: thrown when the map SDK may not run.
package com.amap.api.maps;

public class AMapException extends Exception {
  public AMapException(String message) {
    super(message);
  }
}
