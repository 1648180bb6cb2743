// Stand-in for expo-modules-core's AppContext. As the host, it also loads modules and hands them activity results.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

/**
 * Keeps loaded module definitions and passes each activity result to every one, in load order.
 */
class AppContext(val reactContext: Context?, var currentActivity: Activity? = null) {
  private val loaded = mutableListOf<ModuleDefinitionData>()

  fun <T : View> findView(viewTag: Int): T? = currentActivity?.findViewById(viewTag)

  fun load(module: Module) = module.also { it.appContext = this }.definition().also { loaded += it }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    loaded.forEach { it.activityResult(activity, OnActivityResultPayload(requestCode, resultCode, data)) }
}
