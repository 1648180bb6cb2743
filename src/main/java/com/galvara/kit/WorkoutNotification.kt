/*
 * Posts a single ongoing notification whose buttons broadcast to WorkoutActionReceiver, which
 * passes the pressed action id to WorkoutActions. If a listener is set, the id goes straight to
 * it. Otherwise it is appended to a newline-terminated list in shared preferences, which drain
 * returns and empties. handle and drain are synchronized on the object, so within the process an
 * append cannot fall between a drain's read and its removal.
 */
package com.galvara.kit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The one ongoing live-workout notification, with a button for each action. */
object WorkoutNotification {

	/**
	 * A fixed id means show replaces the notification in place and clear removes it.
	 */
	private const val ID = 7432

	private fun manager(context: Context) = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

	fun show(context: Context, content: Map<String, Any?>) {
		val manager = manager(context)
		// Low importance.
		manager.createNotificationChannel(NotificationChannel("workout", "Live workout", NotificationManager.IMPORTANCE_LOW))
		val builder = Notification.Builder(context, "workout")
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(content["title"] as? String)
			.setContentText(content["body"] as? String)
			.setOngoing(true)
		(content["actions"] as? List<*>)?.forEachIndexed { i, action ->
			action as Map<*, *>
			val intent = Intent(context, WorkoutActionReceiver::class.java).putExtra("action", action["id"].toString())
			// One request code per button, so each keeps its own id.
			val press = PendingIntent.getBroadcast(context, i, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
			// A button with no icon. Its request code i keeps its PendingIntent apart from the
			// other buttons'.
			builder.addAction(Notification.Action.Builder(null, action["label"].toString(), press).build())
		}
		manager.notify(ID, builder.build())
	}

	fun clear(context: Context) {
		manager(context).cancel(ID)
	}
}

/** Button presses: to JavaScript while it observes, else parked until takePendingActions. */
object WorkoutActions {

	/**
	 * Volatile because the listener is set from one thread and read in handle, possibly from
	 * another.
	 */
	@Volatile
	private var listener: ((String) -> Unit)? = null

	private fun prefs(context: Context) = context.getSharedPreferences("galvara_workout_actions", Context.MODE_PRIVATE)

	fun setListener(listener: ((String) -> Unit)?) {
		this.listener = listener
	}

	@Synchronized
	fun handle(context: Context, action: String) {
		// When a listener is set, the action goes only to it and nothing is parked.
		listener?.let { return it(action) }
		val prefs = prefs(context)
		// Each id is appended with its newline, so pressing Skip then Done leaves "skip\ndone\n".
		prefs.edit().putString("parked", prefs.getString("parked", "") + action + "\n").apply()
	}

	@Synchronized
	fun drain(context: Context): List<String> {
		// For "skip\ndone\n", lines() gives skip, done and a trailing empty entry, which dropLast
		// removes. With nothing parked, "" gives one empty entry and then an empty list.
		val parked = prefs(context).getString("parked", "")!!
		prefs(context).edit().remove("parked").apply()
		// One id a line, each ending in a newline.
		return parked.lines().dropLast(1)
	}
}

class WorkoutActionReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		// A broadcast without the extra is ignored.
		WorkoutActions.handle(context, intent.getStringExtra("action") ?: return)
	}
}
