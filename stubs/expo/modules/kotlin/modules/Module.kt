// Stand-in for expo-modules-core's Module and ModuleDefinition builder: functions called by JS name, JS
// values (numbers are Double) converted to the types that the lambda's class declares (pom.xml has
// lambdas compiled as classes), their Promise settled, and events passed to JS only while it listens.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.functions.Queues
import java.lang.reflect.InvocationTargetException

abstract class Module {
  lateinit var appContext: AppContext
  internal val listeners = mutableMapOf<String, (Map<String, Any?>) -> Unit>()

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) {
    listeners[name]?.invoke(body)
  }
}

fun Module.ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData(this).apply(block)

class JsFunction(private val body: Function<*>) {
  private val invoke = body.javaClass.declaredMethods.single { it.name == "invoke" && !it.isBridge }.apply { isAccessible = true }

  // The host here calls every function on the main thread.
  fun runOnQueue(queue: Queues) = this

  fun call(args: List<Any?>) = Promise().also { promise ->
    val types = invoke.parameterTypes
    try {
      val result = invoke.invoke(body, *Array(types.size) { i ->
        if (types[i] == Promise::class.java) promise else args[i].let { if (it is Number && types[i] == Int::class.java) it.toInt() else it }
      })
      if (types.lastOrNull() != Promise::class.java) promise.resolve(result)
    } catch (error: InvocationTargetException) {
      promise.reject(error.cause!!.javaClass.simpleName, error.cause!!.message, error.cause)
    }
  }
}

class ModuleDefinitionData(private val module: Module) {
  private val functions = mutableMapOf<String, JsFunction>()
  private val starts = mutableMapOf<String, () -> Unit>()
  private val stops = mutableMapOf<String, () -> Unit>()
  internal var activityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }
  var name = ""

  fun Name(name: String) { this.name = name }
  fun OnStartObserving(event: String, body: () -> Unit) { starts[event] = body }
  fun OnStopObserving(event: String, body: () -> Unit) { stops[event] = body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { activityResult = body }
  fun Function(name: String, body: Function<*>) = JsFunction(body).also { functions[name] = it }
  /**
   * Runs at once on the caller's thread, exactly like Function; expo-modules-core runs an
   * AsyncFunction on its own background queue unless runOnQueue moves it.
   */
  fun AsyncFunction(name: String, body: Function<*>) = Function(name, body)

  // The host here checks no event names and keeps its modules for the whole run.
  fun Events(vararg names: String) = Unit
  fun OnDestroy(body: () -> Unit) = Unit

  // The host's side: JS calls a function by name, and starts or stops listening.
  fun call(function: String, vararg args: Any?) = functions.getValue(function).call(args.toList())

  fun addListener(event: String, listener: (Map<String, Any?>) -> Unit) {
    module.listeners[event] = listener
    starts[event]?.invoke()
  }

  fun removeListener(event: String) {
    module.listeners.remove(event)
    stops[event]?.invoke()
  }
}
