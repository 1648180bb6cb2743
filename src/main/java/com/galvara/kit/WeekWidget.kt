/*
 * Draws a Monday-to-Sunday strip for every placed home-screen widget from a JSON copy of session
 * keys kept in shared preferences. save replaces the whole stored map, and refreshAll then redraws
 * each placed instance through the same onUpdate path the system uses. A day gets a filled dot
 * only when a key equals that date's LocalDate.toString text, and the values are never read.
 */
package com.galvara.kit

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

import com.galvara.R

import org.json.JSONObject

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/** The home-screen week: Monday to Sunday, each day with a session marked, and the week's count. */
class WeekWidget : AppWidgetProvider() {

	override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
		// The same views go to every id, so all placed copies show the same week.
		manager.updateAppWidget(ids, draw(context))
	}

	companion object {

		private fun prefs(context: Context) = context.getSharedPreferences("galvara_week_widget", Context.MODE_PRIVATE)

		fun save(context: Context, sessions: Map<String, Any?>) {
			prefs(context).edit().putString("sessions", JSONObject(sessions).toString()).apply()
		}

		fun refreshAll(context: Context) {
			val manager = AppWidgetManager.getInstance(context)
			// Calls onUpdate directly on a new provider instead of sending an update broadcast.
			WeekWidget().onUpdate(context, manager, manager.getAppWidgetIds(ComponentName(context, WeekWidget::class.java)))
		}

		private fun draw(context: Context): RemoteViews {
			val sessions = JSONObject(prefs(context).getString("sessions", "{}"))
			// Moves to this week's Monday; on a Sunday that means 6 days back.
			val monday = LocalDate.now().with(DayOfWeek.MONDAY)
			val days = (0L..6L).map { monday.plusDays(it) }
			val week = days.joinToString("  ") {
				it.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()) + if (sessions.has("$it")) " ●" else " ○"
			}
			return RemoteViews(context.packageName, R.layout.week_widget).apply {
				// Only keys inside this Monday-to-Sunday range count. With keys for Monday,
				// Wednesday and the previous Sunday, the text ends "2 this week".
				setTextViewText(R.id.week, "$week\n${days.count { sessions.has("$it") }} this week")
			}
		}
	}
}
