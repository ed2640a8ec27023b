// Stand-in for SoLoader's library loading: under Robolectric the app has no native library folder and
// React Native's .so files are for Android devices only, so MainApplication's init loads nothing.
package net.valnolin.moto.reactnative;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {}
}
