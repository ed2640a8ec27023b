package net.valnolin.moto.amap

import com.amap.api.navi.AMapNavi
import com.amap.api.navi.enums.NaviType

// Navigation types that count as a running session.
internal fun AMapNavi.hasActiveNavigation(): Boolean {
  // Every other naviType value counts as having no session.
  return naviType == NaviType.GPS || naviType == NaviType.EMULATOR
}
