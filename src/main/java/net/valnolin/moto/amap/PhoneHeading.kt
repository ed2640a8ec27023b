/*
 * Turns rotation-vector sensor readings into a compass heading in degrees, measured against the
 * current screen orientation. The heading goes to a callback. setActive registers or unregisters
 * the sensor listener. The listening flag gates both repeat toggles and late sensor events. The
 * matrix and orientation buffers are reused on every event.
 */
package net.valnolin.moto.amap

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.WindowManager

internal class PhoneHeading(context: Context, private val update: (Float) -> Unit) : SensorEventListener {
  private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  private val windows = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
  /**
   * Falls back to the geomagnetic rotation vector; if neither sensor exists it stays null and
   * activation does nothing.
   */
  private val sensor =
    sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
      ?: sensors.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR)
  private val rotation = FloatArray(9)
  private val remapped = FloatArray(9)
  private val orientation = FloatArray(3)
  private var listening = false

  fun setActive(active: Boolean) {
    // Repeat toggles are ignored, so listeners are never registered twice.
    if (listening == active) return
    if (active && sensor != null) {
      // Registration can fail; listening then stays false, so a later setActive(true) retries.
      listening = sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
    } else {
      sensors.unregisterListener(this)
      listening = false
    }
  }

  override fun onSensorChanged(event: SensorEvent) {
    // Drops events that arrive after deactivation and readings the sensor marks unreliable.
    if (!listening || event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) return
    SensorManager.getRotationMatrixFromVector(rotation, event.values)
    // Keep the heading relative to the current screen orientation.
    val (horizontalAxis, verticalAxis) =
      when (windows.defaultDisplay.rotation) {
        Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
        Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
        Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
        else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
      }
    SensorManager.remapCoordinateSystem(rotation, horizontalAxis, verticalAxis, remapped)
    SensorManager.getOrientation(remapped, orientation)
    // The azimuth lies between -π and π radians. Adding 360 and taking the remainder maps it to
    // [0, 360). For example, -90° becomes 270°, and 90° becomes 450 % 360 = 90°.
    update(((Math.toDegrees(orientation[0].toDouble()) + 360.0) % 360.0).toFloat())
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
