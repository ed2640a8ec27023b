// Stand-in for the C++ storage behind React Native's ReadableNativeArray: the items live here and
// are handed to the Java side through the import calls it makes.
package net.valnolin.moto.reactnative;

import com.facebook.react.bridge.ReadableNativeArray;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
public class ShadowReadableNativeArray {
  final List<Object> items = new ArrayList<>();

  @Implementation
  protected Object[] importArray() {
    return items.toArray();
  }

  @Implementation
  protected Object[] importTypeArray() {
    return items.stream().map(ShadowReadableNativeMap::typeOf).toArray();
  }

  @Implementation
  public String toString() {
    return items.toString();
  }
}
