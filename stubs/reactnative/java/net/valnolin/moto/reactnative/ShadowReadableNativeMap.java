// Stand-in for the C++ storage behind React Native's ReadableNativeMap: the entries live here, in
// insertion order, and are handed to the Java side through the import calls it makes.
package net.valnolin.moto.reactnative;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
public class ShadowReadableNativeMap {
  final Map<String, Object> entries = new LinkedHashMap<>();

  @Implementation
  protected String[] importKeys() {
    return entries.keySet().toArray(new String[0]);
  }

  @Implementation
  protected Object[] importValues() {
    return entries.values().toArray();
  }

  @Implementation
  protected Object[] importTypes() {
    return entries.values().stream().map(ShadowReadableNativeMap::typeOf).toArray();
  }

  /**
   * Gives Java's map form, such as {speed=12.0}, where React Native's native toString gives JSON
   * text.
   */
  @Implementation
  public String toString() {
    return entries.toString();
  }

  static ReadableType typeOf(Object value) {
    if (value == null) return ReadableType.Null;
    if (value instanceof Boolean) return ReadableType.Boolean;
    if (value instanceof Number) return ReadableType.Number;
    if (value instanceof String) return ReadableType.String;
    if (value instanceof ReadableNativeMap) return ReadableType.Map;
    if (value instanceof ReadableNativeArray) return ReadableType.Array;
    throw new IllegalArgumentException("Unsupported value " + value.getClass());
  }
}
