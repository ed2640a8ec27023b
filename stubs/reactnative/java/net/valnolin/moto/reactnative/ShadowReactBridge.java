// Stand-in for React Native's native bridge library: under Robolectric there is no libreactnativejni,
// so loading it is skipped and the maps and arrays below keep their values in these shadows.
package net.valnolin.moto.reactnative;

import com.facebook.react.bridge.ReactBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReactBridge.class, isInAndroidSdk = false)
public class ShadowReactBridge {
  @Implementation
  protected static void staticInit() {}
}
