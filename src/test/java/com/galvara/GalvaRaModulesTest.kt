/*
 * Robolectric tests that call each JS-facing function through Host's loaded modules. They check
 * the settled Promise's code or value and inspect the shadows for notifications, location, widgets
 * and started activities. Each test starts from a fresh Host, so no grants, notifications or
 * listeners carry over between tests.
 */
package com.galvara

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.galvara.kit.WeekWidget
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate

class GalvaRaModulesTest : Host() {
  @Test
  fun currentPositionReusesAFreshAccurateFixElseAsksAndFallsBackOnTimeout() {
    // Before any grant, the call is rejected.
    assertEquals("E_PERMISSION", gym.call("currentPosition", true).code)
    shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // A 500 m fix with no time set counts as stale.
    locations.setLastKnownLocation("gps", Location("gps").apply { accuracy = 500f })
    locations.setProviderEnabled("network", true)
    val stale = gym.call("currentPosition", false)
    // Idling 20 seconds lets the request run out, and the call then settles with the old 500 m
    // fix.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
    locations.setProviderEnabled("gps", true)
    val asked = gym.call("currentPosition", true)
    locations.simulateLocation(Location("gps").apply { accuracy = 5f; time = System.currentTimeMillis() })
    shadowOf(Looper.getMainLooper()).idle()
    // The 5 m fix just delivered is fresh and accurate, so it is reused without a new request.
    val reused = gym.call("currentPosition", true)
    assertEquals(listOf(500.0, 5.0, 5.0), listOf(stale, asked, reused).map { (it.value as Map<*, *>)["accuracy"] })
  }

  @Test
  fun watchedGymRemindsOnArrivalUnlessTheDayIsLoggedUntilStopped() {
    gym.call("watchGym", 52.5, 13.4, 150.0, "Iron Temple")
    // Shade entries read "title: text [buttons]"; a reminder has no buttons.
    assertEquals(listOf("You're at Iron Temple: Log today's workout. []"), arrive())
    gym.call("markLogged", LocalDate.now().toString())
    assertEquals(0, arrive().size)
    // A logged yesterday does not suppress today's reminder.
    gym.call("markLogged", LocalDate.now().minusDays(1).toString())
    // With the PendingIntent cancelled, arrive finds no alert, so rearm must create it again.
    alert()!!.cancel() // as a reboot drops it
    gym.call("rearm")
    assertEquals(1, arrive().size)
    gym.call("stopWatching")
    assertNull(alert())
    gym.call("rearm")
    // After stopWatching nothing is saved, so rearm leaves no alert to fire.
    assertEquals(0, arrive().size)
  }

  @Test
  fun workoutButtonsReachJsWhileObservedElseWaitParked() {
    val actions = listOf(mapOf("id" to "done", "label" to "Done"), mapOf("id" to "skip", "label" to "Skip"))
    kit.call("showWorkout", mapOf("title" to "Push day", "body" to "Bench", "actions" to actions))
    assertEquals("Push day: Bench [Done, Skip]", shade().single())
    val events = mutableListOf<Any?>()
    kit.addListener("onWorkoutAction") { events += it["action"] }
    // Button 1 is Skip.
    press(1)
    kit.removeListener("onWorkoutAction")
    press(1)
    press(0)
    assertEquals(listOf("skip"), events)
    // Parked in press order; a second take then finds them drained.
    assertEquals(listOf("skip", "done"), kit.call("takePendingActions").value)
    assertEquals(listOf<String>(), kit.call("takePendingActions").value)
    kit.call("clearWorkout")
    assertEquals(0, shade().size)
  }

  @Test
  fun placedWidgetMarksThisWeeksSessions() {
    val id = widgets.createWidget(WeekWidget::class.java, R.layout.week_widget)
    val monday = LocalDate.now().with(DayOfWeek.MONDAY)
    // The Sunday before Monday belongs to last week and is not marked.
    kit.call("updateWidget", mapOf("$monday" to "Push", "${monday.plusDays(2)}" to "Legs", "${monday.minusDays(1)}" to "Pull"))
    assertEquals("Mon ●  Tue ○  Wed ●  Thu ○  Fri ○  Sat ○  Sun ○\n2 this week", (widgets.getViewFor(id) as TextView).text)
  }

  @Test
  fun capturedCardIsAPngOfTheViewSharedThroughTheFileProvider() {
    val card = View(activity).apply { id = 42 }
    activity.setContentView(card)
    // A view that has not been laid out has zero size.
    assertEquals("E_VIEW", kit.call("captureView", 42.0).code)
    card.layout(0, 0, 300, 200)
    val url = kit.call("captureView", 42.0).value as String
    val png = BitmapFactory.decodeFile(Uri.parse(url).path)
    assertEquals(listOf(300, 200), listOf(png.width, png.height))

    kit.call("shareImage", url, "New PR!")
    val send = shared()
    // The file is offered through the FileProvider's cache/share path, not as the file URI that
    // captureView returned.
    assertEquals("content://com.galvara.FileSystemFileProvider/cache/share/" + File(url).name, "${send.extras!!.get(Intent.EXTRA_STREAM)}")
    // The flags must equal only the read grant.
    assertEquals(listOf("image/png", "New PR!", Intent.FLAG_GRANT_READ_URI_PERMISSION), listOf(send.type, send.getStringExtra(Intent.EXTRA_TEXT), send.flags))
    // Blank text adds no EXTRA_TEXT.
    kit.call("shareImage", url, " ")
    assertFalse(shared().hasExtra(Intent.EXTRA_TEXT))
    // A file outside the share folder is refused, and the stub reports the exception's simple
    // class name as the code.
    assertEquals("IllegalArgumentException", kit.call("shareImage", "file:///etc/hosts", "").code)
  }

  @Test
  fun pickedFilesComeBackAsTextOrACopiedPhoto() {
    // Gives the rejection code if there is one, else the resolved value.
    fun pick(kind: String, content: ByteArray, resultCode: Int = Activity.RESULT_OK) =
      kit.call("pickFile", kind).also { picked(content, resultCode) }.run { code ?: value }
    assertEquals(mapOf("name" to "log.csv", "text" to "date,lift\n"), pick("text", "date,lift\n".toByteArray()))
    val photo = pick("image", byteArrayOf(1, 2, 3)) as Map<*, *>
    assertArrayEquals(byteArrayOf(1, 2, 3), File(Uri.parse(photo["uri"] as String).path!!).readBytes())
    // A cancelled pick resolves with null.
    assertNull(pick("text", byteArrayOf(), Activity.RESULT_CANCELED))
    // A file one byte over 25 MiB is rejected with E_READ.
    assertEquals("E_READ", pick("text", ByteArray(25 * 1024 * 1024 + 1)))
  }
}
