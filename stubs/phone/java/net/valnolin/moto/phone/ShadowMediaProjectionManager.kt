// Stand-in for the system's screen-capture grant: the result that the rider's consent (the activity
// that createScreenCaptureIntent opens) gives back yields a MediaProjection. The grant it holds is
// the system's side of the projection: it starts with the projection's callback, and its stop tells
// that callback. The projection's virtual display mirrors the screen (ShadowVirtualDisplay).
package net.valnolin.moto.phone

import android.app.Activity
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import java.lang.reflect.Proxy
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaProjectionManager::class)
class ShadowMediaProjectionManager {
  @Implementation
  fun getMediaProjection(resultCode: Int, resultData: Intent?): MediaProjection? {
    if (resultCode != Activity.RESULT_OK || resultData == null) return null
    val binder = Binder()
    var callback: IMediaProjectionCallback? = null
    val grant = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
      when (method.name) {
        "start" -> callback = args[0] as IMediaProjectionCallback
        "stop" -> callback?.also { callback = null }?.onStop()
        "asBinder" -> return@newProxyInstance binder
        "isValid", "canProjectVideo" -> return@newProxyInstance true
        "applyVirtualDisplayFlags" -> return@newProxyInstance args[0]
      }
      when (method.returnType) {
        Boolean::class.javaPrimitiveType -> false
        Int::class.javaPrimitiveType -> 0
        else -> null
      }
    } as IMediaProjection
    return MediaProjection(RuntimeEnvironment.getApplication(), grant)
  }
}
