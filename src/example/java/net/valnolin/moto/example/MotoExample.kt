package net.valnolin.moto.example

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.queue.MessageQueueThreadSpec
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import java.io.File
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.time.Duration
import net.valnolin.moto.MainActivity
import net.valnolin.moto.nativebridge.MotoNativePackage
import net.valnolin.moto.notifications.MotoNotificationListener
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays React Native's JavaScript side for the app: boots it under Robolectric, builds the React
 * context from the app's own ReactNativeHost packages, then runs a calls file line by line.
 */
fun main(args: Array<String>) {
  System.setProperty("moto.calls", File(args.single()).absolutePath)
  val result = JUnitCore.runClasses(MotoExample::class.java)
  result.failures.forEach { println("example failed: ${it.trace}") }
  System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class MotoExample {
  private lateinit var application: Application
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var context: BridgeReactContext
  private val modules = LinkedHashMap<String, NativeModule>()
  private val managers = LinkedHashMap<String, ViewManager<*, *>>()
  private val views = HashMap<String, View>()
  private lateinit var root: FrameLayout
  private var nextTag = 2

  @Test
  fun run() {
    boot()
    File(System.getProperty("moto.calls")).readLines().map { it.trim() }
      .filter { it.isNotEmpty() && !it.startsWith("#") }
      .forEach { line ->
        try {
          step(line)
        } catch (e: Throwable) {
          println("$line -> error ${e.javaClass.simpleName}: ${e.message}")
        }
      }
  }

  /** Starts the app as Android would and joins MotoNativePackage, as the host lists it, to a React context. */
  fun boot() {
    application = RuntimeEnvironment.getApplication()
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = (application as ReactApplication).reactNativeHost
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
      .apply { isAccessible = true }.invoke(host) as List<ReactPackage>
    context = BridgeReactContext(application)
    context.initializeWithInstance(catalyst())
    for (pkg in packages.filterIsInstance<MotoNativePackage>()) {
      pkg.createNativeModules(context).forEach { modules[it.name] = it }
      pkg.createViewManagers(context).forEach { managers[it.name] = it }
    }
    modules.values.forEach { it.initialize() }
    context.onHostResume(controller.get())
    root = FrameLayout(controller.get())
    controller.get().addContentView(root, ViewGroup.LayoutParams(1080, 1920))
    settle()
    println("booted ${application.javaClass.simpleName}, ${controller.get().javaClass.simpleName} resumed; " +
      "modules ${modules.keys}; views ${managers.keys}")
  }

  /** The bridge that JavaScript would hold: what native code emits to JavaScript is printed here. */
  private fun catalyst(): CatalystInstance {
    val queues = ReactQueueConfigurationImpl.create(
      ReactQueueConfigurationSpec(MessageQueueThreadSpec.mainThreadSpec(), MessageQueueThreadSpec.mainThreadSpec())
    ) { throw it }
    val dispatcher = proxy(EventDispatcher::class.java) { method, args ->
      if (method.name == "dispatchEvent") printEvent(args!![0] as Event<*>)
      null
    }
    val uiManager = proxy(UIManager::class.java) { method, _ ->
      if (method.name == "getEventDispatcher") dispatcher else null
    }
    return proxy(CatalystInstance::class.java) { method, args ->
      when (method.name) {
        "getReactQueueConfiguration" -> queues
        "getJSModule" -> proxy(args!![0] as Class<Any>) { call, values ->
          println("event ${(args[0] as Class<*>).simpleName}.${call.name} ${values?.joinToString(" ") { json(it) }}")
          null
        }
        "getNativeModule" -> if (args!![0] is String) modules[args[0]] else
          modules.values.firstOrNull { (args[0] as Class<*>).isInstance(it) }
        "hasNativeModule" -> modules.values.any { (args!![0] as Class<*>).isInstance(it) }
        "getNativeModules" -> modules.values
        "getFabricUIManager", "getJSIModule" -> uiManager
        else -> defaultValue(method.returnType)
      }
    }
  }

  private fun printEvent(event: Event<*>) {
    val data = Event::class.java.getDeclaredMethod("getEventData").apply { isAccessible = true }.invoke(event)
    println("event ${event.eventName} view ${views.entries.firstOrNull { it.value.id == event.viewTag }?.key} ${json(data)}")
  }

  private fun step(line: String) {
    val label = if (line.length > 120) line.take(117) + "…" else line
    val word = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "").trim()
    when {
      word == "view" -> view(rest)
      word == "constants" -> println("$label -> ${json((modules.getValue(rest) as BaseJavaModule).constants)}")
      word.contains('.') -> call(label, word.substringBefore('.'), word.substringAfter('.'), JSONArray("[$rest]"))
      else -> rider(word, rest.split(' ').filter { it.isNotEmpty() })
    }
  }

  /** A JavaScript call of a module method: the promise's outcome is printed once the work has run. */
  private fun call(line: String, moduleName: String, methodName: String, json: JSONArray) {
    val module = modules[moduleName] ?: error("no module $moduleName")
    val method = module.javaClass.methods.firstOrNull { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: error("no method $methodName")
    var outcome: String? = null
    val args = method.parameterTypes.mapIndexed { index, type ->
      when (type) {
        Promise::class.java -> PromiseImpl(
          { values -> outcome = "resolved ${json(values.firstOrNull())}" },
          { values -> val error = values[0] as ReadableMap; outcome = "rejected ${error.getString("code")} ${error.getString("message")}" }
        )
        Callback::class.java -> Callback { values -> println("$line -> callback ${values.joinToString(" ") { json(it) }}") }
        else -> argument(type, json.opt(index))
      }
    }
    method.invoke(module, *args.toTypedArray())
    val promised = method.parameterTypes.lastOrNull() == Promise::class.java
    settle { !promised || outcome != null }
    println("$line -> ${outcome ?: if (promised) "pending" else "done"}")
  }

  private fun argument(type: Class<*>, value: Any?): Any? = when {
    value == null || value == JSONObject.NULL -> if (type.isPrimitive) defaultValue(type) else null
    type == ReadableMap::class.java -> Arguments.makeNativeMap(plain(value) as Map<String, Any?>)
    type == ReadableArray::class.java -> Arguments.makeNativeArray(plain(value) as List<Any?>)
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
    type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (value as Number).toLong()
    type == Float::class.javaPrimitiveType -> (value as Number).toFloat()
    else -> value
  }

  /** A native view: made through its view manager, props applied through React Native's setters. */
  private fun view(rest: String) {
    val name = rest.substringBefore(' ')
    val props = JSONObject(rest.substringAfter(' ', "{}").ifBlank { "{}" })
    val manager = managers[name.substringBefore('#')] ?: error("no view manager $name")
    @Suppress("UNCHECKED_CAST")
    val typed = manager as ViewManager<View, *>
    if (props.optBoolean("drop")) {
      views.remove(name)?.let { root.removeView(it); typed.onDropViewInstance(it) }
      println("view $name -> dropped")
      return
    }
    val view = views.getOrPut(name) {
      val themed = ThemedReactContext(context, controller.get(), "Moto", -1)
      typed.createView(nextTag.also { nextTag += 2 }, themed, null, null, null).also {
        root.addView(it, FrameLayout.LayoutParams(1080, 1920))
      }
    }
    typed.updateProperties(view, ReactStylesDiffMap(Arguments.makeNativeMap(plain(props) as Map<String, Any?>)))
    ViewManager::class.java.getDeclaredMethod("onAfterUpdateTransaction", View::class.java)
      .apply { isAccessible = true }.invoke(typed, view)
    settle()
    println("view $name -> ${describe(view, "")}")
  }

  private fun describe(view: View, indent: String): String {
    val own = when {
      view.javaClass.name.startsWith("com.amap") -> view.toString()
      view is TextView -> "${view.javaClass.simpleName} \"${view.text}\""
      else -> view.javaClass.simpleName
    } + if (view.visibility != View.VISIBLE) " (hidden)" else ""
    if (view !is ViewGroup || view.javaClass.name.startsWith("com.amap")) return own
    return own + (0 until view.childCount).joinToString("") { "\n$indent  " + describe(view.getChildAt(it), "$indent  ") }
  }

  /** What the rider does on the phone, through Robolectric's shadows. */
  private fun rider(word: String, args: List<String>) {
    val activity = controller.get()
    when (word) {
      "grant" -> shadowOf(application).grantPermissions(*args.toTypedArray())
      "deny" -> shadowOf(application).denyPermissions(*args.toTypedArray())
      "bluetooth" -> shadowOf(application.getSystemService(BluetoothManager::class.java).adapter)
        .setEnabled(args[0] == "on")
      "notification-access" -> shadowOf(application.getSystemService(NotificationManager::class.java))
        .setNotificationListenerAccessGranted(ComponentName(application, MotoNotificationListener::class.java), args[0] == "on")
      "location" -> shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
          latitude = args[0].toDouble(); longitude = args[1].toDouble(); accuracy = args.getOrNull(2)?.toFloat() ?: 5f
          time = System.currentTimeMillis(); elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
      "activity-result" -> {
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no activity was started for a result")
        val data = args.getOrNull(1)?.let { extras -> Intent().apply { JSONObject(extras).let { o -> o.keys().forEach { putExtra(it, o.getString(it)) } } } }
        context.onActivityResult(activity, started.requestCode, if (args[0] == "ok") Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
      }
      "pause" -> context.onHostPause()
      "resume" -> context.onHostResume(activity)
      "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(args[0].toLong()))
      else -> error("unknown step $word")
    }
    settle()
    println("$word ${args.joinToString(" ")} -> done")
  }

  /** Runs the main looper and gives background threads time until [done], at most five seconds. */
  private fun settle(done: () -> Boolean = { true }) {
    val deadline = System.currentTimeMillis() + 5_000
    do {
      shadowOf(Looper.getMainLooper()).idle()
      if (done()) {
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idle()
        return
      }
      Thread.sleep(20)
    } while (System.currentTimeMillis() < deadline)
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    fun <T> proxy(type: Class<T>, handler: (Method, Array<Any?>?) -> Any?): T =
      Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
        when (method.name) {
          "toString" -> type.simpleName
          "hashCode" -> System.identityHashCode(self)
          "equals" -> self === args?.get(0)
          else -> handler(method, args)
        }
      } as T

    fun defaultValue(type: Class<*>): Any? = when (type) {
      Boolean::class.javaPrimitiveType -> false
      Int::class.javaPrimitiveType -> 0
      Long::class.javaPrimitiveType -> 0L
      Double::class.javaPrimitiveType -> 0.0
      Float::class.javaPrimitiveType -> 0f
      else -> null
    }

    fun plain(value: Any?): Any? = when (value) {
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      JSONObject.NULL -> null
      else -> value
    }

    fun json(value: Any?): String = when (value) {
      null -> "null"
      is ReadableMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
      is ReadableArray -> JSONArray(value.toArrayList()).toString()
      is Map<*, *> -> JSONObject(value).toString()
      is String -> JSONObject.quote(value)
      else -> value.toString()
    }
  }
}
