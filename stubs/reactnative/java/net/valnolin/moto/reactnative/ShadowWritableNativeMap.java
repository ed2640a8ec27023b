// Stand-in for the C++ side of React Native's WritableNativeMap: each put lands in the entries of
// ShadowReadableNativeMap, numbers stored as the bridge stores them (int as double, long as long).
package net.valnolin.moto.reactnative;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {
  @Implementation
  protected static HybridData initHybrid() {
    // Gives null instead of a native handle, unlike React Native, where initHybrid is a native
    // method that sets up the C++ map behind each instance.
    return null;
  }

  @Implementation
  public void putBoolean(String key, boolean value) {
    entries.put(key, value);
  }

  @Implementation
  public void putDouble(String key, double value) {
    entries.put(key, value);
  }

  @Implementation
  public void putInt(String key, int value) {
    entries.put(key, (double) value);
  }

  @Implementation
  public void putLong(String key, long value) {
    entries.put(key, value);
  }

  @Implementation
  public void putNull(String key) {
    entries.put(key, null);
  }

  @Implementation
  public void putString(String key, String value) {
    entries.put(key, value);
  }

  @Implementation
  protected void putNativeMap(String key, ReadableNativeMap value) {
    entries.put(key, value);
  }

  @Implementation
  protected void putNativeArray(String key, ReadableNativeArray value) {
    entries.put(key, value);
  }

  @Implementation
  protected void mergeNativeMap(ReadableNativeMap source) {
    entries.putAll(((ShadowReadableNativeMap) Shadow.extract(source)).entries);
  }
}
