// Stand-in for the AMap SDK's LocalWeatherForecastResult: a forecast answer (the data has none).
package com.amap.api.services.weather;

public class LocalWeatherForecastResult {}
