// Stand-in for the AMap SDK's LocalWeatherLiveResult: a live weather answer.
package com.amap.api.services.weather;

public class LocalWeatherLiveResult {
  private final LocalWeatherLive live;

  LocalWeatherLiveResult(LocalWeatherLive live) {
    this.live = live;
  }

  public LocalWeatherLive getLiveResult() {
    return live;
  }
}
