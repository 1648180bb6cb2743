/*
 * Base for the tests and the example: it builds a Robolectric activity, wraps it in an AppContext
 * as the host and loads every module class that expo-module.config.json lists. Fields initialize
 * top to bottom, so the activity exists before the host, and the host before the modules. The
 * helpers stand in for the system: firing the proximity alert, pressing a notification button and
 * answering the document picker. Others read the shade and the share intent back from the shadows.
 */
package com.galvara

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import com.galvara.gym.GymArrivalReceiver
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The host for the example and the tests: an activity, the modules that expo-module.config.json names. */
@RunWith(RobolectricTestRunner::class)
abstract class Host {
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val host = AppContext(activity.application, activity)
  /**
   * Read from the working directory, so the tests must run from the folder that holds this config.
   */
  private val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
  /**
   * Each listed class needs a public no-argument constructor; loading sets its appContext and
   * keeps its definition for activity results.
   */
  private val modules = List(names.length()) { host.load(Class.forName(names.getString(it)).getConstructor().newInstance() as Module) }
  /**
   * single fails unless exactly one module has this name.
   */
  val gym = modules.single { it.name == "GalvaRaGym" }
  val kit = modules.single { it.name == "GalvaRaKit" }
  val locations = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
  val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  val widgets = shadowOf(AppWidgetManager.getInstance(activity))

  /**
   * "android.title" and "android.text" are the keys Notification uses for the title and text
   * extras.
   */
  fun shade() = shadowOf(notifications).allNotifications.map {
    "${it.extras.getString("android.title")}: ${it.extras.getString("android.text")} ${it.actions.orEmpty().map { a -> a.title }}"
  }

  /**
   * Matches GymReminders' alert (request code 0, same receiver intent). FLAG_NO_CREATE returns
   * null when none exists, so this also tells whether the gym is armed.
   */
  fun alert(): PendingIntent? =
    PendingIntent.getBroadcast(activity, 0, Intent(activity, GymArrivalReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)

  // Android fires the armed alert as the phone enters the gym; what is posted then.
  fun arrive(): List<String> {
    // Clears first, so only this arrival's notifications are returned.
    notifications.cancelAll()
    // The fill-in extra marks this as an entry. With no alert armed, nothing is sent.
    alert()?.send(activity, 0, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true))
    // The broadcast runs only when the main looper is idled.
    shadowOf(Looper.getMainLooper()).idle()
    return shade()
  }

  fun press(button: Int) {
    // single() fails unless exactly one notification is showing.
    shadowOf(notifications).allNotifications.single().actions[button].actionIntent.send()
    shadowOf(Looper.getMainLooper()).idle()
  }

  // The document picker answers the pickFile that started it.
  fun picked(content: ByteArray, resultCode: Int = Activity.RESULT_OK) {
    val uri = Uri.parse("content://docs/log.csv")
    // Registers the bytes so the content resolver can open the URI.
    shadowOf(activity.contentResolver).registerInputStream(uri, content.inputStream())
    // Uses the request code of the activity that pickFile started, so the result reaches the
    // pending call.
    host.onActivityResult(activity, shadowOf(activity).nextStartedActivityForResult.requestCode, resultCode, Intent().setData(uri))
  }

  /**
   * The chooser carries the send intent inside EXTRA_INTENT; this returns that inner intent.
   */
  fun shared(): Intent = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
}
