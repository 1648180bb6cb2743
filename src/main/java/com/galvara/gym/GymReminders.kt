/*
 * Keeps one watched gym in shared preferences and registers a system proximity alert for it, whose
 * broadcast reaches GymArrivalReceiver and posts a reminder unless today is marked logged. The gym
 * is saved before it is armed, so arming can be repeated from the saved text alone, for instance
 * after the alert has been dropped. Stopping removes the alert, cancels its PendingIntent and
 * deletes the saved gym, so a later arm does nothing. Every alert call builds the same
 * PendingIntent (request code 0, same receiver intent), which is what lets stop remove the alert
 * that arm added.
 */
package com.galvara.gym

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import java.time.LocalDate

/** The saved gym, its proximity alert, and the day marked logged, which gets no reminder. */
object GymReminders {
  private fun prefs(context: Context) = context.getSharedPreferences("galvara_gym", Context.MODE_PRIVATE)

  private fun locations(context: Context) = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  // Mutable, so that the system can add KEY_PROXIMITY_ENTERING.
  private fun alert(context: Context) = PendingIntent.getBroadcast(
    context, 0, Intent(context, GymArrivalReceiver::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
  )

  /**
   * True when either fine or coarse location is granted, so coarse alone is enough.
   */
  fun hasLocation(context: Context) = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    .any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

  fun watch(context: Context, lat: Double, lng: Double, radius: Float, label: String) {
    // The gym is one comma-joined string, such as "52.5,13.4,150.0". The label sits under its own
    // key, and remind needs that label before it posts anything.
    prefs(context).edit().putString("gym", "$lat,$lng,$radius").putString("label", label).apply()
    arm(context)
  }

  fun arm(context: Context) {
    // With no saved gym this returns quietly. Otherwise the first three parts become lat, lng and
    // radius, so "52.5,13.4,150.0" gives 52.5, 13.4 and 150.0, and the radius goes back to Float
    // below.
    val (lat, lng, radius) = prefs(context).getString("gym", null)?.split(",")?.map { it.toDouble() } ?: return
    // An expiration of -1 keeps the alert until it is removed.
    locations(context).addProximityAlert(lat, lng, radius.toFloat(), -1, alert(context))
  }

  fun stop(context: Context) {
    val alert = alert(context)
    locations(context).removeProximityAlert(alert)
    // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup for it finds
    // nothing.
    alert.cancel()
    prefs(context).edit().remove("gym").remove("label").apply()
  }

  fun markLogged(context: Context, dateKey: String) {
    // Only the latest key is kept. remind compares it with LocalDate.now().toString(), so only an
    // ISO key for today suppresses the reminder; yesterday's key or another format never matches.
    prefs(context).edit().putString("logged", dateKey).apply()
  }

  internal fun remind(context: Context) {
    // No label means no gym is watched, so a stray broadcast posts nothing.
    val label = prefs(context).getString("label", null) ?: return
    if (prefs(context).getString("logged", null) == LocalDate.now().toString()) return
    val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notifications.createNotificationChannel(NotificationChannel("gym", "Gym reminders", NotificationManager.IMPORTANCE_DEFAULT))
    val reminder = Notification.Builder(context, "gym")
      .setSmallIcon(android.R.drawable.ic_dialog_map)
      .setContentTitle("You're at $label")
      .setContentText("Log today's workout.")
    // The fixed id 1 makes a second arrival replace the earlier reminder instead of stacking a new
    // one.
    notifications.notify(1, reminder.build())
  }
}

/** The proximity alert's broadcast: an arrival reminds. */
class GymArrivalReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // The alert also fires on leaving, with the extra false; only entering reminds.
    if (intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) GymReminders.remind(context)
  }
}
