/*
 * Runs each module function once in a fixed script under Robolectric and prints every call with
 * its settled Promise, such as "resolved ..." or "rejected CODE: message". Order matters: the
 * permission and a fresh fix come before currentPosition, the gym is watched before arrivals, and
 * markLogged sits between two arrivals so that the second posts nothing. The listener is added
 * before the first press and removed before the others, so those two are parked for
 * takePendingActions.
 */
package com.galvara

import android.Manifest
import android.location.Location
import android.view.View
import android.widget.TextView
import com.galvara.kit.WeekWidget
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** The start (see the README); not a test. */
class ExampleHost : Host() {
  private fun show(what: String, answer: Any?) = println("$what -> $answer")

  @Test
  fun start() {
    shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // A 12 m fix stamped now.
    locations.setLastKnownLocation("gps", Location("gps").apply { accuracy = 12f; time = System.currentTimeMillis() })
    show("currentPosition(true)", gym.call("currentPosition", true))
    // Numbers are passed as Double, as JS sends them.
    show("watchGym(0, 0, 150, Iron Temple)", gym.call("watchGym", 0.0, 0.0, 150.0, "Iron Temple"))
    show("  arrival; shade", arrive())
    show("markLogged(today)", gym.call("markLogged", "${LocalDate.now()}"))
    show("  arrival; shade", arrive())
    show("stopWatching()", gym.call("stopWatching"))
    // After stopping, the tests expect rearm to have no gym to arm, so alert() prints null.
    show("rearm()", gym.call("rearm"))
    show("  armed", alert())

    val actions = listOf(mapOf("id" to "next", "label" to "Next set"), mapOf("id" to "finish", "label" to "Finish"))
    show("showWorkout(Push day)", kit.call("showWorkout", mapOf("title" to "Push day", "body" to "Set 2 of 5", "actions" to actions)))
    show("  shade", shade())
    kit.addListener("onWorkoutAction") { show("  Next set pressed, JS listening; event", it) }
    press(0)
    kit.removeListener("onWorkoutAction")
    press(1)
    press(0)
    show("Finish, Next set pressed; takePendingActions()", kit.call("takePendingActions"))
    // Clears first, then prints the shade; the clearWorkout Promise is dropped.
    show("clearWorkout(); shade", kit.call("clearWorkout").run { shade() })

    val widget = widgets.createWidget(WeekWidget::class.java, R.layout.week_widget)
    show("updateWidget({today: Push})", kit.call("updateWidget", mapOf("${LocalDate.now()}" to "Push")))
    show("  widget", (widgets.getViewFor(widget) as TextView).text)

    val card = View(activity).apply { id = 42 }
    activity.setContentView(card)
    // Without a layout the view has no size, and the tests expect captureView to reject it with
    // E_VIEW.
    card.layout(0, 0, 320, 180)
    val url = kit.call("captureView", 42.0).value
    show("captureView(42)", url)
    show("shareImage(card, New PR!)", kit.call("shareImage", url, "New PR!"))
    show("  chooser sends", shared().extras)
    val picking = kit.call("pickFile", "text")
    picked("date,lift\n12-14,Bench 80\n".toByteArray())
    // Printed only after picked has answered the picker, so the Promise is settled by then.
    show("pickFile(text)", picking)
  }
}
