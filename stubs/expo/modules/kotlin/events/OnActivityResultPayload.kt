// Stand-in for expo-modules-core's OnActivityResultPayload: one activity result as a module receives it.
package expo.modules.kotlin.events

import android.content.Intent

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
