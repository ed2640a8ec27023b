// Stand-in for the AMap SDK's internal j: marks the navigation views that custom layouts host.
package com.amap.api.navi.custom;

public interface j {}
