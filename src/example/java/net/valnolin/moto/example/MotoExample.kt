/*
 * Drives the app's native side from a script of text lines, with no device and no JavaScript. main
 * hands the script path to a JUnit run through a system property. The Robolectric test boots the
 * app and builds a React context whose bridge, UI manager and event dispatcher are dynamic proxies
 * that print whatever native code sends toward JavaScript. Each script line then goes to step,
 * which picks a module call, a view-manager view, an AMap view or a rider action on Robolectric
 * shadows. Every branch ends in settle, which drains the main looper and started services before a
 * result line is printed. Later steps build on shared state: the registered modules and managers,
 * the views made so far, the last resolved object and the time already waited.
 */
package net.valnolin.moto.example

import android.app.Activity
import android.app.Application
import android.app.Service
import android.app.Notification
import android.app.NotificationManager
import android.service.notification.StatusBarNotification
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.location.Location
import android.location.LocationManager
import android.media.MediaMetadata
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.col._3nsl.p8
import com.amap.api.navi.AMapNavi
import com.amap.api.navi.core.auth.LoginManager
import com.amap.api.navi.model.AMapNotAvoidInfo
import com.amap.api.navi.model.NaviInfo
import com.amap.api.navi.view.AMapAccountAvatarView
import com.amap.api.navi.view.ExitConfirmView
import com.amap.api.navi.view.ForbiddenView
import com.amap.logistics.AMapNaviManager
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
import net.valnolin.moto.account.AppAccountStore
import net.valnolin.moto.notifications.MotoCompanionService
import net.valnolin.moto.notifications.MotoNotificationListener
import net.valnolin.moto.standin.TerminalStandIn
import net.valnolin.moto.standin.VideoReceiver
import net.valnolin.moto.streaming.NavigationStreamController
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Plays React Native's JavaScript side for the app: boots it under Robolectric, builds the React
 * context from the app's own ReactNativeHost packages, then runs a calls file line by line.
 */
fun main(args: Array<String>) {
  // single() throws unless exactly one argument is given. The path travels as a system property
  // because JUnitCore constructs the test class itself and can pass it nothing.
  System.setProperty("moto.calls", File(args.single()).absolutePath)
  // Runs the class's one @Test method, run.
  val result = JUnitCore.runClasses(MotoExample::class.java)
  result.failures.forEach { println("example failed: ${it.trace}") }
  // run catches and prints every step's error, so exit status 1 means only that boot or reading
  // the script failed.
  System.exit(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class MotoExample {
  /**
   * Set in boot; no step may run before boot.
   */
  private lateinit var application: Application
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var context: BridgeReactContext
  /**
   * Keyed by each module's getName; a later module with the same name replaces an earlier one.
   * Insertion order decides which module a class lookup in catalyst finds first, and the order
   * boot prints.
   */
  private val modules = LinkedHashMap<String, NativeModule>()
  /**
   * Keyed by manager name, which is the part before '#' in a view step's name.
   */
  private val managers = LinkedHashMap<String, ViewManager<*, *>>()
  /**
   * Keyed by the full step name, so "Map#a" and "Map#b" are two separate instances made by the
   * same manager.
   */
  private val views = HashMap<String, View>()
  /**
   * One instance per simple class name under com.amap.api.navi.view, kept for the whole run.
   */
  private val sdkViews = HashMap<String, View>()
  /**
   * Parent of every view and AMap view made by a step, sized 1080×1920 px.
   */
  private lateinit var root: FrameLayout
  /**
   * Each new view takes the current value, then the value grows by 2, so views get tags 2, 4, 6 in
   * creation order.
   */
  private var nextTag = 2
  /**
   * Replaced by a freshly installed one on "terminal settings".
   */
  private lateinit var terminal: TerminalStandIn
  /** The receiver stand-in at the stream's target, 127.0.0.1, for the stream without a terminal. */
  private val receiver by lazy { VideoReceiver(NavigationStreamController.PORT) }
  /**
   * One controller per service class name, so repeated starts reach the same instance until it is
   * stopped.
   */
  private val services = HashMap<String, ServiceController<out Service>>()
  /**
   * Null until notification access is turned on or a notify step runs; set back to null when
   * access is turned off.
   */
  private var listener: MotoNotificationListener? = null
  /**
   * Created only on the first companion step.
   */
  private val companion by lazy { Robolectric.buildService(MotoCompanionService::class.java).create().get() }
  /**
   * Grows by one per notify step: the first notification gets id 1 and uid 10001.
   */
  private var posted = 0
  /** What `wait` steps let pass: fixes are stamped with the wall clock plus it. */
  private var waited = 0L
  /** The last object a promise resolved with: `$name` in a call's arguments stands for its field. */
  private var resolved = JSONObject()

  @Test
  fun run() {
    // boot must run first, since every step uses context, controller and root.
    boot()
    // Lines are trimmed, and blank lines and lines starting with '#' are skipped.
    File(System.getProperty("moto.calls")).readLines().map { it.trim() }
      .filter { it.isNotEmpty() && !it.startsWith("#") }
      .forEach { line ->
        try {
          // A failing step prints its error and the run goes on, so later steps see whatever state
          // the failed step left.
          step(line)
        } catch (e: Throwable) {
          println("$line -> error ${e.javaClass.simpleName}: ${e.message}")
        }
      }
  }

  /** Starts the app as Android would and joins MotoNativePackage, as the host lists it, to a React context. */
  fun boot() {
    application = RuntimeEnvironment.getApplication()
    // Installed before MainActivity is built, so it is already in place during the activity's
    // create, start and resume.
    terminal = TerminalStandIn(application).apply { install() }
    // Reading port forces the lazy receiver into being; a failure is only reported, and boot goes
    // on.
    runCatching { receiver.port }.onFailure { println("receiver: none at 127.0.0.1:${NavigationStreamController.PORT} ($it)") }
    // setup() takes MainActivity through create, start, postCreate and resume and makes it
    // visible.
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val host = (application as ReactApplication).reactNativeHost
    // getPackages is protected on ReactNativeHost, so it is called through reflection.
    // MainApplication's host returns MainReactPackage and MotoNativePackage.
    val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
      .apply { isAccessible = true }.invoke(host) as List<ReactPackage>
    context = BridgeReactContext(application)
    // The bridge is attached before any module is created, so modules see a context that already
    // has an instance.
    context.initializeWithInstance(catalyst())
    // Only MotoNativePackage's modules and managers are registered; MainReactPackage contributes
    // nothing to the maps.
    for (pkg in packages.filterIsInstance<MotoNativePackage>()) {
      pkg.createNativeModules(context).forEach { modules[it.name] = it }
      pkg.createViewManagers(context).forEach { managers[it.name] = it }
    }
    // Modules are initialized only after all are registered, so a module that looks up another
    // during initialize finds it through getNativeModule.
    modules.values.forEach { it.initialize() }
    // Gives modules a current activity and a host-resume event.
    context.onHostResume(controller.get())
    root = FrameLayout(controller.get())
    // root goes over the React activity's own content.
    controller.get().addContentView(root, ViewGroup.LayoutParams(1080, 1920))
    // Runs work that the activity and modules scheduled during boot.
    settle()
    println("booted ${application.javaClass.simpleName}, ${controller.get().javaClass.simpleName} resumed; " +
      "modules ${modules.keys}; views ${managers.keys}")
  }

  /** The bridge that JavaScript would hold: what native code emits to JavaScript is printed here. */
  private fun catalyst(): CatalystInstance {
    // The native-modules queue and the JS queue both use the main thread, so work posted to either
    // runs when settle idles the main looper. A queue exception is rethrown.
    val queues = ReactQueueConfigurationImpl.create(
      ReactQueueConfigurationSpec(MessageQueueThreadSpec.mainThreadSpec(), MessageQueueThreadSpec.mainThreadSpec())
    ) { throw it }
    // Only dispatchEvent does anything; every other dispatcher method returns null.
    val dispatcher = proxy(EventDispatcher::class.java) { method, args ->
      if (method.name == "dispatchEvent") printEvent(args!![0] as Event<*>)
      null
    }
    // Answers getEventDispatcher with the printing dispatcher and every other method with null.
    val uiManager = proxy(UIManager::class.java) { method, _ ->
      if (method.name == "getEventDispatcher") dispatcher else null
    }
    // Each getJSModule call returns a proxy that prints every method called on that JavaScript
    // interface with its arguments as JSON. That is how events emitted by native code appear in
    // the output.
    return proxy(CatalystInstance::class.java) { method, args ->
      when (method.name) {
        "getReactQueueConfiguration" -> queues
        "getJSModule" -> proxy(args!![0] as Class<Any>) { call, values ->
          println("event ${(args[0] as Class<*>).simpleName}.${call.name} ${values?.joinToString(" ") { json(it) }}")
          // JavaScript-module methods get null back, which suits void methods.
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

  /**
   * getEventData is reached through reflection because it is not public.
   */
  private fun printEvent(event: Event<*>) {
    val data = Event::class.java.getDeclaredMethod("getEventData").apply { isAccessible = true }.invoke(event)
    // The view name is that of a created view whose id equals the event's view tag, or null when
    // none matches.
    println("event ${event.eventName} view ${views.entries.firstOrNull { it.value.id == event.viewTag }?.key} ${json(data)}")
  }

  private fun step(line: String) {
    // Lines longer than 120 characters are cut to 117 characters plus an ellipsis for printing;
    // the full line is still what runs.
    val label = if (line.length > 120) line.take(117) + "…" else line
    // The first word picks the kind of step, and rest is everything after the first space, or
    // empty when there is no space.
    val word = line.substringBefore(' ')
    val rest = line.substringAfter(' ', "").trim()
    // "view", "sdkview" and "constants" are tested before the dot test. Any other word with a dot
    // is Module.method, and the remaining words are rider actions.
    when {
      word == "view" -> view(rest)
      word == "sdkview" -> sdkView(rest)
      // getValue throws for an unknown module name.
      word == "constants" -> println("$label -> ${json((modules.getValue(rest) as BaseJavaModule).constants)}")
      // rest becomes a JSON array, so arguments must be separated by commas. Each $name becomes
      // the quoted string of that field in resolved. Example: after resolving {"id":"a1","n":5},
      // "Nav.go $id, $n, 3" parses as ["a1","5",3]; a substituted number arrives as a string.
      word.contains('.') -> call(label, word.substringBefore('.'), word.substringAfter('.'),
        JSONArray("[${rest.replace(Regex("\\$(\\w+)")) { JSONObject.quote(resolved.optString(it.groupValues[1])) }}]"))
      else -> rider(word, rest.split(' ').filter { it.isNotEmpty() })
    }
  }

  /** A JavaScript call of a module method: the promise's outcome is printed once the work has run. */
  private fun call(line: String, moduleName: String, methodName: String, json: JSONArray) {
    // Only public methods marked @ReactMethod count. With overloads, the first one reflection
    // lists wins.
    val module = modules[moduleName] ?: error("no module $moduleName")
    val method = module.javaClass.methods.firstOrNull { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
      ?: error("no method $methodName")
    // A promise that settles before the result line is printed is stored in outcome. Once printed
    // is true, a later settlement gets its own "later" line.
    var outcome: String? = null
    var printed = false
    val settled = { value: String -> if (printed) println("$line -> later $value") else outcome = value }
    val args = method.parameterTypes.mapIndexed { index, type ->
      when (type) {
        // A resolve whose first value is a map replaces resolved, which feeds $name in later
        // calls; any other value leaves resolved as it was.
        Promise::class.java -> PromiseImpl(
          { values -> (values.firstOrNull() as? ReadableMap)?.let { resolved = JSONObject(json(it)) }; settled("resolved ${json(values.firstOrNull())}") },
          { values -> val error = values[0] as ReadableMap; settled("rejected ${error.getString("code")} ${error.getString("message")}") }
        )
        // A callback prints its values at once, each time it is called, and never counts toward
        // the outcome.
        Callback::class.java -> Callback { values -> println("$line -> callback ${values.joinToString(" ") { json(it) }}") }
        else -> argument(type, json.opt(index))
      }
    }
    // The module method runs on the test thread, which is the shadowed main thread.
    method.invoke(module, *args.toTypedArray())
    // Only a Promise in the last parameter position makes the call wait.
    val promised = method.parameterTypes.lastOrNull() == Promise::class.java
    // With a promise, settle polls for up to five seconds for it to settle; without one, a single
    // pass runs.
    settle { !promised || outcome != null }
    // "pending" means the promise had not settled within the settle window.
    println("$line -> ${outcome ?: if (promised) "pending" else "done"}")
    // Set only after the result line, so any settlement after this point prints as "later".
    printed = true
  }

  /**
   * Converts a JSON element to the Java parameter type by reflection.
   */
  private fun argument(type: Class<*>, value: Any?): Any? = when {
    // A JSON null gives false or zero for primitive parameters and null for the rest.
    value == null || value == JSONObject.NULL -> if (type.isPrimitive) defaultValue(type) else null
    // plain turns nested JSON into Maps and Lists first, because Arguments builds native maps and
    // arrays from those.
    type == ReadableMap::class.java -> Arguments.makeNativeMap(plain(value) as Map<String, Any?>)
    type == ReadableArray::class.java -> Arguments.makeNativeArray(plain(value) as List<Any?>)
    // Numbers are narrowed with Number's conversions, so 3.7 given to an Int parameter arrives as
    // 3.
    type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
    type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
    type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (value as Number).toLong()
    type == Float::class.javaPrimitiveType -> (value as Number).toFloat()
    else -> value
  }

  /** A native view: made through its view manager, props applied through React Native's setters. */
  private fun view(rest: String) {
    // A view step reads as "Name#suffix {props}"; the props may be left out.
    val name = rest.substringBefore(' ')
    val props = JSONObject(rest.substringAfter(' ', "{}").ifBlank { "{}" })
    // Only the part before '#' chooses the manager.
    val manager = managers[name.substringBefore('#')] ?: error("no view manager $name")
    @Suppress("UNCHECKED_CAST")
    val typed = manager as ViewManager<View, *>
    // {"drop":true} removes the view from root and hands it to the manager for teardown. The name
    // is freed, so the next step with that name makes a new instance with a new tag.
    if (props.optBoolean("drop")) {
      views.remove(name)?.let { root.removeView(it); typed.onDropViewInstance(it) }
      println("view $name -> dropped")
      return
    }
    // A view is made on the first step with its name; later steps with that name only apply props.
    val view = views.getOrPut(name) {
      // The themed context carries module name "Moto" and surface id -1.
      val themed = ThemedReactContext(context, controller.get(), "Moto", -1)
      // also() returns nextTag's value before it grows by 2.
      typed.createView(nextTag.also { nextTag += 2 }, themed, null, null, null).also {
        root.addView(it, FrameLayout.LayoutParams(1080, 1920))
      }
    }
    // Each prop goes through the manager's setter for that prop name.
    typed.updateProperties(view, ReactStylesDiffMap(Arguments.makeNativeMap(plain(props) as Map<String, Any?>)))
    // onAfterUpdateTransaction is not public and is called by reflection, so managers that act
    // after a batch of props get that hook.
    ViewManager::class.java.getDeclaredMethod("onAfterUpdateTransaction", View::class.java)
      .apply { isAccessible = true }.invoke(typed, view)
    // Runs work the setters posted before the view tree is printed.
    settle()
    println("view $name -> ${describe(view, "")}")
  }

  /** One of the AMap SDK views under src/main/java/com/amap, made on MainActivity once per name, bound to view data; prints what it shows. */
  private fun sdkView(rest: String) {
    val name = rest.substringBefore(' ')
    // The literal null binds the view to null data and applies no options.
    val o = rest.substringAfter(' ', "{}").let { if (it == "null") null else JSONObject(it) }
    val activity = controller.get()
    // Makes no view. It reports whether AMapNaviManager holds the same AMapNavi instance that
    // AMapNavi.getInstance returns.
    if (name == "AMapNaviManager") {
      val navi = AMapNavi.getInstance(activity)
      val held = AMapNaviManager.getInstance(navi).aMapNavi
      println("sdkview $rest -> holds ${if (held === navi) "the app's AMapNavi" else "$held"}, naviType ${held?.naviType}")
      return
    }
    // The class is found by simple name through its (Context) constructor, made once, added at
    // full width and wrap-content height, and reused on later steps.
    val view = sdkViews.getOrPut(name) {
      (Class.forName("com.amap.api.navi.view.$name").getConstructor(android.content.Context::class.java).newInstance(activity) as View)
        .also { root.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
    }
    // Built only when options are given. Absent fields default to false or 0, broadcastMode
    // defaults to 1 and topBarHeightDp to 0.
    val data = o?.let {
      p8().apply {
        night = o.optBoolean("night"); crossShown = o.optBoolean("crossShown"); overview = o.optBoolean("overview")
        naviMode = o.optInt("naviMode"); topBarShown = o.optBoolean("topBarShown"); topBarHeightDp = o.optDouble("topBarHeightDp", 0.0).toFloat()
        broadcastMode = o.optInt("broadcastMode", 1); emulatorSpeed = o.optInt("emulatorSpeed")
        // naviInfo is set only when a "notAvoid" object is given; otherwise it stays null.
        naviInfo = o.optJSONObject("notAvoid")?.let { n ->
          NaviInfo().apply { notAvoidInfo = AMapNotAvoidInfo().apply { type = n.optInt("type"); distToCar = n.optInt("distToCar") } }
        }
      }
    }
    // Set only for ExitConfirmView, from the layout's animation after an enter or exit start.
    var animation: Animation? = null
    // detach wins over attach when both are given.
    if (o?.optBoolean("detach") == true) root.removeView(view) else if (o?.optBoolean("attach") == true) root.addView(view)
    when (view) {
      is AMapAccountAvatarView -> {
        // getIdentifier gets no type, so the name must carry one, as in "drawable/x"; an unknown
        // name resolves to 0.
        o?.optString("avatar", null)?.let { view.setDefaultAvatarResource(activity.resources.getIdentifier(it, null, activity.packageName)) }
        // The day/night mode is set only when the key is present.
        if (o?.has("dayNightMode") == true) view.setDayNightMode(o.getInt("dayNightMode"))
      }
      is ExitConfirmView -> {
        view.bind(data)
        when (o?.optString("animation")) { "enter" -> view.startEnterAnimation(); "exit" -> view.startExitAnimation() }
        // Null when no animation was started on the layout.
        animation = view.exitConfirmLayout.animation
      }
      else -> view.javaClass.getMethod("bind", p8::class.java).invoke(view, data)
    }
    // Runs the layout and posts that bind and the animations caused before printing.
    settle()
    // The extra text depends on the view. ForbiddenView shows its top and left margins.
    // AMapAccountAvatarView shows whether it is attached and any dialog on top. ExitConfirmView
    // shows how its layout moves during the chosen animation.
    val extra = if (view is ForbiddenView) (view.layoutParams as ViewGroup.MarginLayoutParams).let { " margins top ${it.topMargin} left ${it.leftMargin}" }
      else if (view is AMapAccountAvatarView) (if (view.isAttachedToWindow) "" else " (detached)") + onTop()
      else animation?.let { ", ${o?.optString("animation")} ${motion(it, (view as ExitConfirmView).exitConfirmLayout)}" } ?: ""
    println("sdkview $rest -> ${shows(view, "", extra)}")
  }

  /** The dialog on top while one shows, as [shows] prints it. */
  private fun onTop() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    ?.let { "\n  dialog on top: " + shows(it.findViewById<ViewGroup>(android.R.id.content).getChildAt(0), "  ") } ?: ", no dialog on top"

  /**
   * Prints the view, then its children two spaces deeper, depth first. extra is attached only to
   * the top view.
   */
  private fun shows(view: View, indent: String, extra: String = ""): String {
    val own = view.javaClass.simpleName + when (view) {
      is TextView -> " \"${view.text}\" ${colour(view.currentTextColor)}"
      is ImageView -> " ${art(view.drawable)}" + if (view.isSelected) " selected" else ""
      else -> ""
    } + (view.background?.let { " on ${art(it)}" } ?: "") + extra +
      if (view.visibility != View.VISIBLE) " (hidden)" else ""
    if (view !is ViewGroup) return own
    return own + (0 until view.childCount).joinToString("") { "\n$indent  " + shows(view.getChildAt(it), "$indent  ") }
  }

  /**
   * A StateListDrawable is printed as the drawable for its current state. Other drawables use the
   * resource entry name Robolectric recorded when the id is positive, else their class name.
   */
  private fun art(drawable: Drawable?): String = when (drawable) {
    null -> "none"
    is ColorDrawable -> colour(drawable.color)
    is StateListDrawable -> art(drawable.current)
    else -> shadowOf(drawable).createdFromResId.let { if (it > 0) application.resources.getResourceEntryName(it) else drawable.javaClass.simpleName }
  }

  /**
   * Eight ARGB hex digits, for example -16777216 prints as #FF000000.
   */
  private fun colour(value: Int) = "#%08X".format(value)

  /** The animation's kind and length, and how far down it moves [view] at its start and end, in % of the view's height. */
  private fun motion(animation: Animation, view: View): String {
    // Initialized with the view's size and root's size as the parent, unless the view already did
    // so.
    if (!animation.isInitialized) animation.initialize(view.width, view.height, root.width, root.height)
    // applyTransformation is not public, hence reflection.
    val apply = Animation::class.java.getDeclaredMethod("applyTransformation", Float::class.javaPrimitiveType, Transformation::class.java)
      .apply { isAccessible = true }
    // Samples the transform at the start (0) and the end (1) and turns the Y translation into
    // percent of the view's height. For example, 960 px on a 1920 px view gives 50.
    val down = listOf(0f, 1f).map { time ->
      val values = FloatArray(9).also { Transformation().also { apply.invoke(animation, time, it) }.matrix.getValues(it) }
      (values[Matrix.MTRANS_Y] * 100 / view.height).toInt()
    }
    // "ran out" is added once the animation reports it has ended.
    return "${animation.javaClass.simpleName} ${animation.duration}ms, down ${down[0]}% -> ${down[1]}%" + if (animation.hasEnded()) ", ran out" else ""
  }

  /**
   * Prints views made by view managers; AMap views print their toString and are not descended
   * into.
   */
  private fun describe(view: View, indent: String): String {
    val own = when {
      view.javaClass.name.startsWith("com.amap") -> view.toString()
      view is TextView -> "${view.javaClass.simpleName} \"${view.text}\""
      else -> view.javaClass.simpleName
    } + ((view.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin?.takeIf { it != 0 }?.let { " top margin $it px" } ?: "") +
      if (view.visibility != View.VISIBLE) " (hidden)" else ""
    if (view !is ViewGroup || view.javaClass.name.startsWith("com.amap")) return own
    return own + (0 until view.childCount).joinToString("") { "\n$indent  " + describe(view.getChildAt(it), "$indent  ") }
  }

  /** What the rider does on the phone, through Robolectric's shadows. */
  private fun rider(word: String, args: List<String>) {
    val activity = controller.get()
    // grant and deny change permissions, and "bluetooth on" also makes the terminal advertise.
    // type fills the one shown EditText and throws unless exactly one is shown. tap clicks the
    // first shown clickable TextView whose text starts with the given words; with no words, it
    // clicks the first clickable view that is not a TextView.
    when (word) {
      "grant" -> shadowOf(application).grantPermissions(*args.toTypedArray())
      "deny" -> shadowOf(application).denyPermissions(*args.toTypedArray())
      "bluetooth" -> shadowOf(application.getSystemService(BluetoothManager::class.java).adapter)
        .setEnabled(args[0] == "on").also { if (args[0] == "on") terminal.advertise() }
      "terminal" -> when (args[0]) {
        "choose" -> check(terminal.choose()) { "no companion chooser is open" }
        "drop" -> terminal.drop()
        "settings" -> terminal.drop().also { terminal = TerminalStandIn(application, TerminalStandIn.defaults().apply {
          // The current terminal is dropped and a new one is installed with defaults, where each
          // key of the trailing JSON overrides its default.
          JSONObject(args.drop(1).joinToString(" ")).let { o -> o.keys().forEach { put(it, o.get(it)) } } }).apply { install() } }
        "show" -> println("terminal show -> navigation ${terminal.navigation}, route ${terminal.route.size} points " +
          "${terminal.route.firstOrNull()} → ${terminal.route.lastOrNull()}, notifications ${terminal.notifications.map { it.optString("title") }}, " +
          "firmware ${terminal.firmware}, mirror stream ${terminal.mirrorStream}, video stream ${terminal.videoStream}, " +
          "whole frames ${terminal.wifi.receiver.frames}, key frames ${terminal.wifi.receiver.keyFrames} (${terminal.wifi.receiver.rebuilt} rebuilt from parity)")
        "music", "command", "keyframe", "video" -> {
          // Only answers that arrive during this step are printed.
          val before = terminal.answers.size
          // A false result from the terminal fails the step with "no secure session". command
          // takes its first value from the latest answer of type 176, or 0 when there is none, and
          // its second from the word's index among play, pause, previous and next, which is -1 for
          // any other word. keyframe uses the stream argument, else videoStream when it is not
          // zero, else mirrorStream.
          check(when (args[0]) {
            "video" -> terminal.offerVideo(args[1] != "off", args[1] == "preview")
            "music" -> terminal.request(171, emptyMap())
            "command" -> terminal.request(181, mapOf(0L to (terminal.answers.lastOrNull { it.first == 176 }?.second?.get(0L) ?: 0L),
              1L to listOf("play", "pause", "previous", "next").indexOf(args[1]).toLong()))
            else -> terminal.request(191, mapOf(0L to (args.getOrNull(1)?.toLong() ?: terminal.videoStream.takeIf { it != 0L } ?: terminal.mirrorStream)))
          }) { "no secure session" }
          // Gives the app up to one settle window to answer before the answers are printed.
          settle()
          // Answer keys become strings so the answer prints as a JSON object.
          terminal.answers.drop(before).forEach { (type, answer) -> println("terminal ${args[0]} -> answer $type ${json(answer.mapKeys { "${it.key}" })}") }
        }
        else -> error("unknown terminal step ${args[0]}")
      }
      "receiver" -> println("receiver show -> 127.0.0.1:${receiver.port} whole frames ${receiver.frames}, key frames ${receiver.keyFrames} (${receiver.rebuilt} rebuilt from parity)")
      "frame" -> {
        val video = if (args[0] == "receiver") receiver else terminal.wifi.receiver
        // With an index the frame comes from lastFrames; without one, the latest whole frame is
        // used.
        val frame = (if (args.size > 2) video.lastFrames[args[2].toInt()] else video.last) ?: error("no whole frame received")
        val picture = frame.picture() ?: error("frame ${frame.id} carries no picture")
        // Written as PNG, where the quality value of 100 has no effect.
        File(args[1]).outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("frame ${args.joinToString(" ")} -> stream ${frame.stream} frame ${frame.id} (${if (frame.mjpeg) "MJPEG" else "H.264"}" +
          "${if (frame.key) ", key" else ""}) ${picture.width}×${picture.height} written")
      }
      "notification-access" -> ComponentName(application, MotoNotificationListener::class.java).let { listener ->
        shadowOf(application.getSystemService(NotificationManager::class.java)).setNotificationListenerAccessGranted(listener, args[0] == "on")
        // The secure setting lists only this app's listener, or nothing when access is off.
        Settings.Secure.putString(application.contentResolver, "enabled_notification_listeners", if (args[0] == "on") listener.flattenToString() else "")
        // on connects a listener once; off calls the current listener's onListenerDisconnected and
        // forgets it, so the next use builds a new one.
        if (args[0] == "on") listener() else this.listener?.onListenerDisconnected().also { this.listener = null }
      }
      "notify" -> listener().onNotificationPosted(StatusBarNotification(args[0], args[0], ++posted, null, 10_000 + posted, 0,
        Notification.Builder(application, "messages").setContentTitle(args[1]).setContentText(args.drop(2).joinToString(" ")).build(),
        Process.myUserHandle(), null, System.currentTimeMillis()))
      "companion" -> AppAccountStore.devicePreferences(application).getString("associationAddress", null).let {
        // The address comes from devicePreferences, so it depends on the signed-in account and its
        // selected vehicle; with none stored, an empty string is passed.
        if (args[0] == "appeared") companion.onDeviceAppeared(it ?: "") else companion.onDeviceDisappeared(it ?: "")
      }
      "feature" -> shadowOf(application.packageManager).setSystemFeature(args[0], args[1] == "on")
      "network" -> shadowOf(application.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(if (args[0] == "off") null
        else ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
      "media-play" -> mediaPlay(args[0], args.drop(1))
      "location" -> shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
          // Accuracy defaults to 5 m.
          latitude = args[0].toDouble(); longitude = args[1].toDouble(); accuracy = args.getOrNull(2)?.toFloat() ?: 5f
          // idleFor does not move the wall clock, so waited is added to keep fix times in step
          // with the waits.
          time = System.currentTimeMillis() + waited; elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
        })
      "activity-result" -> {
        // Consumes the most recent activity started for a result; the step fails when none was
        // started.
        val started = shadowOf(activity).nextStartedActivityForResult ?: error("no activity was started for a result")
        // Each extra is put as a string.
        val data = args.getOrNull(1)?.let { extras -> Intent().apply { JSONObject(extras).let { o -> o.keys().forEach { putExtra(it, o.getString(it)) } } } }
        // The result goes through the React context to modules' activity-result listeners.
        context.onActivityResult(activity, started.requestCode, if (args[0] == "ok") Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
      }
      "pause" -> context.onHostPause()
      "resume" -> context.onHostResume(activity)
      "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(args[0].toLong())).also { waited += args[0].toLong() }
      "type" -> shown(args[0]).filterIsInstance<EditText>().single().setText(args.drop(1).joinToString(" "))
      "tap" -> args.drop(1).joinToString(" ").let { text ->
        shown(args[0]).first { it.isClickable && if (it is TextView) it.text.startsWith(text) else text.isEmpty() }.performClick() }
      "amap-account" -> if (args[0] == "in") LoginManager.signIn(BitmapFactory.decodeResource(activity.resources,
        activity.resources.getIdentifier(args[1], null, activity.packageName))) else LoginManager.signOut()
      else -> error("unknown step $word")
    }
    // Every rider step ends with the looper and services drained.
    settle()
    println("$word ${args.joinToString(" ")} -> done")
  }

  /**
   * A player in [app] starts playing [titles] in a media session that MediaSessionManager lists; the session (the system's
   * record of it, in-process) takes play, pause and, with more than one title, skip to the next or previous one.
   */
  private fun mediaPlay(app: String, titles: List<String>) {
    // lateinit lets state() refer to player before the controller exists.
    var track = 0
    lateinit var player: MediaController
    fun state(value: Int) = shadowOf(player).run {
      // Skip actions are offered only with more than one title.
      val skip = if (titles.size > 1) PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS else 0L
      setPlaybackState(PlaybackState.Builder().setState(value, 0, 1f).setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or skip).build())
      setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, titles[track]).build())
      println("player $app ${if (value == PlaybackState.STATE_PLAYING) "playing" else "paused"} \"${titles[track]}\"")
    }
    val binder = Binder()
    // The token wraps a proxy controller, and transport controls reach its play, pause, next and
    // previous methods. asBinder always returns the same Binder, and any other method returns
    // null.
    player = MediaController(application, MediaSession.Token(Process.myUid(), proxy(ISessionController::class.java) { method, _ ->
      when (method.name) {
        "asBinder" -> return@proxy binder
        "play" -> state(PlaybackState.STATE_PLAYING)
        "pause" -> state(PlaybackState.STATE_PAUSED)
        "next", "previous" -> { track = (track + if (method.name == "next") 1 else titles.size - 1) % titles.size; state(PlaybackState.STATE_PLAYING) }
      }
      null
    }))
    shadowOf(player).setPackageName(app)
    // The first state recorded is playing, before the session is listed.
    state(PlaybackState.STATE_PLAYING)
    // From here MediaSessionManager's active sessions include this controller.
    shadowOf(application.getSystemService(MediaSessionManager::class.java)).addController(player)
  }

  /** The shown views inside views[name] or sdkViews[name], or inside the dialog on top for `dialog`. */
  private fun shown(name: String): Sequence<View> {
    // Yields the view, then every descendant in depth-first order.
    fun all(view: View): Sequence<View> = sequenceOf(view) + ((view as? ViewGroup)?.let { group ->
      (0 until group.childCount).asSequence().flatMap { all(group.getChildAt(it)) } } ?: emptySequence())
    // "dialog" throws when no dialog has been shown. Other names are looked up in views first,
    // then in sdkViews. Only views that are actually shown are kept.
    return all(if (name == "dialog") ShadowDialog.getLatestDialog().window!!.decorView else views[name] ?: sdkViews.getValue(name)).filter { it.isShown }
  }

  /** The system binds the notification listener of the app that has notification access. */
  private fun listener() = listener ?: Robolectric.buildService(MotoNotificationListener::class.java).create().get().also {
    listener = it
    it.onListenerConnected()
  }

  /** Runs the main looper and gives background threads time until [done], at most five seconds. */
  private fun settle(done: () -> Boolean = { true }) {
    // Five seconds at most; after that settle returns even if done never held.
    val deadline = System.currentTimeMillis() + 5_000
    do {
      // The looper runs before services, and again inside runServices, so posts made by starts are
      // handled in the same pass.
      shadowOf(Looper.getMainLooper()).idle()
      runServices()
      if (done()) {
        // After done holds, a 30 ms pause and one more idle let work posted by finishing
        // background threads run.
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idle()
        return
      }
      // Polls every 20 ms until done or the deadline.
      Thread.sleep(20)
    } while (System.currentTimeMillis() < deadline)
  }

  /** Runs the services the app started and destroys those it stopped, as Android would. */
  private fun runServices() {
    val shadow = shadowOf(application)
    // Stops are drained before starts, so a service both stopped and started since the last pass
    // ends up running in a new instance.
    generateSequence { shadow.nextStoppedService }.forEach { services.remove(it.component!!.className)?.destroy() }
    generateSequence { shadow.nextStartedService }.forEach { intent ->
      val name = intent.component!!.className
      @Suppress("UNCHECKED_CAST")
      val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
      // Each start delivers the intent with flags 0 and start id 1, whatever the number of earlier
      // starts.
      service.withIntent(intent).startCommand(0, 1)
    }
    // Services that called stopSelf are destroyed and forgotten.
    services.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach { services.remove(it)?.destroy() }
    // Runs posts made by the services' callbacks.
    shadowOf(Looper.getMainLooper()).idle()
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

    /**
     * Zero or false for the primitive types listed, and null for all others.
     */
    fun defaultValue(type: Class<*>): Any? = when (type) {
      Boolean::class.javaPrimitiveType -> false
      Int::class.javaPrimitiveType -> 0
      Long::class.javaPrimitiveType -> 0L
      Double::class.javaPrimitiveType -> 0.0
      Float::class.javaPrimitiveType -> 0f
      else -> null
    }

    /**
     * Converts org.json trees into Maps and Lists recursively, with JSONObject.NULL becoming null.
     */
    fun plain(value: Any?): Any? = when (value) {
      is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
      JSONObject.NULL -> null
      else -> value
    }

    /**
     * Strings are quoted and escaped, so a"b prints as "a\"b"; React maps and arrays print as
     * JSON.
     */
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
