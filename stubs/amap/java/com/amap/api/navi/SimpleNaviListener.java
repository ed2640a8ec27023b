// Stand-in for the AMap SDK's SimpleNaviListener: an AMapNaviListener to override in part.
package com.amap.api.navi;

public abstract class SimpleNaviListener implements AMapNaviListener {}
