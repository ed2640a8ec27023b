// Stand-in for the AMap SDK's AMapNavi: plans a riding route as straight segments through the
// points asked for and navigates it, following LocationManager's GPS fixes or, emulated, moving
// along it at the set speed on the main looper.
package com.amap.api.navi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.maps.AMapException;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AMapNavi {
  private static final int NONE = 0;
  private static final int GPS = 1;
  private static final int EMULATOR = 2;
  private static final double RIDE_SPEED = 15 / 3.6;
  private static final double ARRIVE_METERS = 20;
  private static final long TICK_MS = 1000;
  private static final long WEAK_AFTER_MS = 5000;
  private static final double MAX_RIDE_METERS = 500_000;
  private static final int CALC_SUCCESS = 1;
  private static final int CALC_TOO_LONG = 20;
  private static AMapNavi instance;

  private final Context app;
  private final LocationManager locationManager;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<AMapNaviListener> listeners = new CopyOnWriteArrayList<>();
  final List<AMapNaviView> views = new CopyOnWriteArrayList<>();
  private final LocationListener fixes = this::follow;
  private final Runnable tick = this::emulate;
  private final Runnable signalLost = this::signalLost;
  List<NaviLatLng> route;
  private final HashMap<Integer, AMapNaviPath> paths = new HashMap<>();
  private int routeIds;
  private double[] along;
  private double travelled;
  private double fixSpeed;
  private int naviType = NONE;
  private int emulatorSpeed = 60;
  private int iconType;
  private boolean weak;

  private AMapNavi(Context context) {
    app = context;
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public static synchronized AMapNavi getInstance(Context context) throws AMapException {
    if (!MapsInitializer.privacyAgreed()) throw new AMapException("privacy agreement missing");
    // Stand-in: one instance per application, as a test run makes several applications.
    if (instance == null || instance.app != context.getApplicationContext()) instance = new AMapNavi(context.getApplicationContext());
    return instance;
  }

  /** 1 while following GPS, 2 while emulating, 0 without a session. */
  public int getNaviType() {
    return naviType;
  }

  public void addAMapNaviListener(AMapNaviListener listener) {
    if (!listeners.contains(listener)) listeners.add(listener);
  }

  public void removeAMapNaviListener(AMapNaviListener listener) {
    listeners.remove(listener);
  }

  public boolean calculateRideRoute(NaviLatLng from, NaviLatLng to) {
    return plan(Arrays.asList(from, to));
  }

  private boolean plan(List<NaviLatLng> points) {
    List<NaviLatLng> path = new ArrayList<>();
    for (NaviLatLng point : points) {
      if (point == null || !(Math.abs(point.getLatitude()) <= 90) || !(Math.abs(point.getLongitude()) <= 180)) return false;
      if (path.isEmpty() || meters(path.get(path.size() - 1), point) > 0) path.add(point);
    }
    if (path.size() < 2) return false;
    // The route length is the great-circle distance summed between the given points, with no road
    // network or server call, unlike the SDK's planner, which follows roads.
    double[] lengths = new double[path.size()];
    for (int i = 1; i < path.size(); i++) lengths[i] = lengths[i - 1] + meters(path.get(i - 1), path.get(i));
    // Rides longer than 500 km fail asynchronously, as the SDK's riding planner does.
    if (lengths[lengths.length - 1] > MAX_RIDE_METERS) {
      calculated(new AMapCalcRouteResult(new int[0], CALC_TOO_LONG));
      return true;
    }
    along = lengths;
    route = path;
    paths.clear();
    // The time is the length at a fixed 15 km/h, not the planner's estimate as in the SDK; for
    // example, 3000 m gives 3000 / 4.17 m/s = 720 s.
    paths.put(++routeIds, new AMapNaviPath((int) Math.round(total()), (int) Math.round(total() / RIDE_SPEED), path));
    for (AMapNaviView view : views) view.onNaviChanged(this);
    calculated(new AMapCalcRouteResult(new int[] {routeIds}, CALC_SUCCESS));
    return true;
  }

  private void calculated(AMapCalcRouteResult result) {
    main.post(() -> {
      for (AMapNaviListener listener : listeners) {
        if (result.getErrorCode() == CALC_SUCCESS) listener.onCalculateRouteSuccess(result);
        else listener.onCalculateRouteFailure(result);
      }
    });
  }

  /** The routes of the last successful calculation, by id. */
  public HashMap<Integer, AMapNaviPath> getNaviPaths() {
    return paths;
  }

  /** The route of the last successful calculation, or null. */
  public AMapNaviPath getNaviPath() {
    return paths.get(routeIds);
  }

  /** Stand-in: a calculation plans one route, so only its id can be selected. */
  public boolean selectRouteId(int id) {
    return paths.containsKey(id);
  }

  /** Kilometres per hour of emulated navigation. */
  public void setEmulatorNaviSpeed(int speed) {
    emulatorSpeed = speed;
  }

  public boolean startNavi(int type) {
    if (route == null || (type != GPS && type != EMULATOR)) return false;
    end();
    if (type == GPS) {
      try {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TICK_MS, 0f, fixes, Looper.getMainLooper());
      } catch (RuntimeException e) {
        return false;
      }
    }
    naviType = type;
    travelled = 0;
    fixSpeed = 0;
    iconType = 0;
    weak = false;
    for (AMapNaviListener listener : listeners) listener.onStartNavi(type);
    if (type == EMULATOR) {
      emulate();
    } else {
      boolean open = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      for (AMapNaviListener listener : listeners) listener.onGpsOpenStatus(open);
      main.postDelayed(signalLost, WEAK_AFTER_MS);
      report();
    }
    return true;
  }

  public void stopNavi() {
    if (naviType == NONE) return;
    end();
    for (AMapNaviListener listener : listeners) listener.onStopNavi();
  }

  public void stopGPS() {
    locationManager.removeUpdates(fixes);
  }

  /** Where the rider is on the route while a session runs, else null. */
  LatLng position() {
    if (naviType == NONE) return null;
    int i = segment();
    double part = along[i + 1] == along[i] ? 0 : (travelled - along[i]) / (along[i + 1] - along[i]);
    NaviLatLng a = route.get(i);
    NaviLatLng b = route.get(i + 1);
    return new LatLng(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * part,
        a.getLongitude() + (b.getLongitude() - a.getLongitude()) * part);
  }

  private void emulate() {
    report();
    if (total() - travelled <= 0) {
      arrive();
      return;
    }
    travelled = Math.min(total(), travelled + emulatorSpeed / 3.6 * TICK_MS / 1000);
    main.postDelayed(tick, TICK_MS);
  }

  private void follow(Location fix) {
    if (naviType != GPS) return;
    main.removeCallbacks(signalLost);
    main.postDelayed(signalLost, WEAK_AFTER_MS);
    if (weak) {
      weak = false;
      for (AMapNaviListener listener : listeners) listener.onGpsSignalWeak(false);
    }
    fixSpeed = fix.hasSpeed() ? fix.getSpeed() : 0;
    AMapNaviLocation location = new AMapNaviLocation(new NaviLatLng(fix.getLatitude(), fix.getLongitude()),
        fix.getAccuracy(), (float) fixSpeed, fix.getTime());
    for (AMapNaviListener listener : listeners) listener.onLocationChange(location);
    // Snaps each GPS position onto the route however far off it lies, whereas the SDK recalculates
    // the route when the rider leaves it, which never happens here.
    travelled = project(fix.getLatitude(), fix.getLongitude());
    report();
    if (total() - travelled <= ARRIVE_METERS) arrive();
  }

  private void signalLost() {
    if (naviType != GPS || weak) return;
    weak = true;
    for (AMapNaviListener listener : listeners) listener.onGpsSignalWeak(true);
  }

  private void report() {
    int i = segment();
    // Maneuvers come from the bend between straight segments, not from road data as in the SDK.
    int icon = i + 2 >= route.size() ? 15 : turn(route.get(i), route.get(i + 1), route.get(i + 2));
    double left = total() - travelled;
    double speed = naviType == EMULATOR ? emulatorSpeed / 3.6 : fixSpeed > 0.5 ? fixSpeed : RIDE_SPEED;
    // Only the remaining distance, remaining time, step distance and icon are set here; the SDK's
    // NaviInfo also carries road names and more, which this stub never sets.
    NaviInfo info = new NaviInfo();
    info.setPathRetainDistance((int) Math.round(left));
    info.setPathRetainTime((int) Math.round(left / speed));
    info.setCurStepRetainDistance((int) Math.round(along[i + 1] - travelled));
    info.setIconType(icon);
    if (icon != iconType) {
      iconType = icon;
      for (AMapNaviListener listener : listeners) listener.onManeuverInfoUpdate(icon, null);
    }
    for (AMapNaviListener listener : listeners) listener.onNaviInfoUpdate(info);
    for (AMapNaviView view : views) view.onNaviChanged(this);
  }

  private void arrive() {
    int type = naviType;
    end();
    for (AMapNaviListener listener : listeners) listener.onArriveDestination();
    if (type == EMULATOR) {
      for (AMapNaviListener listener : listeners) listener.onEndEmulatorNavi();
    }
  }

  private void end() {
    main.removeCallbacks(tick);
    main.removeCallbacks(signalLost);
    locationManager.removeUpdates(fixes);
    naviType = NONE;
    for (AMapNaviView view : views) view.onNaviChanged(this);
  }

  private double total() {
    return along[along.length - 1];
  }

  /** The segment the rider is on: the last one whose start has been passed. */
  private int segment() {
    int i = 0;
    while (i < along.length - 2 && travelled >= along[i + 1]) i++;
    return i;
  }

  /** Metres along the route to the route point nearest the fix. */
  private double project(double latitude, double longitude) {
    double best = Double.MAX_VALUE;
    double result = 0;
    for (int i = 0; i + 1 < route.size(); i++) {
      NaviLatLng a = route.get(i);
      NaviLatLng b = route.get(i + 1);
      double scale = Math.cos(Math.toRadians(a.getLatitude()));
      double bx = (b.getLongitude() - a.getLongitude()) * scale;
      double by = b.getLatitude() - a.getLatitude();
      double px = (longitude - a.getLongitude()) * scale;
      double py = latitude - a.getLatitude();
      double t = Math.max(0, Math.min(1, (px * bx + py * by) / (bx * bx + by * by)));
      double away = meters(new NaviLatLng(latitude, longitude),
          new NaviLatLng(a.getLatitude() + by * t, a.getLongitude() + (b.getLongitude() - a.getLongitude()) * t));
      if (away < best) {
        best = away;
        result = along[i] + (along[i + 1] - along[i]) * t;
      }
    }
    return result;
  }

  /** The maneuver icon at b: 9 straight on, 4/5 bear left/right, 2/3 left/right, 6/7 sharp left/right, 8 U-turn. */
  private static int turn(NaviLatLng a, NaviLatLng b, NaviLatLng c) {
    double change = (bearing(b, c) - bearing(a, b) + 540) % 360 - 180;
    double size = Math.abs(change);
    boolean right = change > 0;
    if (size < 20) return 9;
    if (size < 60) return right ? 5 : 4;
    if (size < 135) return right ? 3 : 2;
    if (size < 170) return right ? 7 : 6;
    return 8;
  }

  private static double bearing(NaviLatLng a, NaviLatLng b) {
    double la = Math.toRadians(a.getLatitude());
    double lb = Math.toRadians(b.getLatitude());
    double dl = Math.toRadians(b.getLongitude() - a.getLongitude());
    return Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(lb),
        Math.cos(la) * Math.sin(lb) - Math.sin(la) * Math.cos(lb) * Math.cos(dl)));
  }

  /** Haversine distance in metres. */
  private static double meters(NaviLatLng a, NaviLatLng b) {
    double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
    double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
    double h = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLng / 2), 2);
    return 2 * 6371008.8 * Math.asin(Math.sqrt(h));
  }
}
