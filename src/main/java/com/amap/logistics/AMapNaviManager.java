/*
 * Lazily builds one shared manager, passes each AMapNavi given to getInstance to its qg field's a
 * method, and returns that field's a() result from getAMapNavi.
 */
package com.amap.logistics;

import com.amap.api.col._3nsl.qg;
import com.amap.api.navi.AMapNavi;

public class AMapNaviManager {
    private static AMapNaviManager instance;
    private qg naviHolder;
    
    private AMapNaviManager() {
        this.naviHolder = new qg();
    }
    
    public static AMapNaviManager getInstance(AMapNavi aMapNavi) {
        // Any Throwable is swallowed; if construction fails, instance stays null and null is
        // returned.
        try {
            if (instance == null) {
                instance = new AMapNaviManager();
            }
            if (instance.naviHolder != null) {
                instance.naviHolder.a(aMapNavi);
            }
        } catch (Throwable ignored) {
        }
        return instance;
    }
    
    public AMapNavi getAMapNavi() {
        return naviHolder != null ? naviHolder.a() : null;
    }
}
