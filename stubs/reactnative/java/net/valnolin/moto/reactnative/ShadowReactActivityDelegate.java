// Stand-in for React Native loading the JavaScript bundle into its engine when MainActivity starts:
// there is no JavaScript engine on the JVM, so the start example plays the JavaScript side instead.
package net.valnolin.moto.reactnative;

import com.facebook.react.ReactActivityDelegate;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ReactActivityDelegate.class, isInAndroidSdk = false)
public class ShadowReactActivityDelegate {
  @Implementation
  protected void loadApp(String appKey) {}
}
