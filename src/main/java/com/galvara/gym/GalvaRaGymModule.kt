/*
 * Exposes a native module to JavaScript that finds the device's current location and passes gym
 * reminder calls on to GymReminders. The location lookup first reuses a recent, accurate enough
 * last-known fix. Otherwise it picks an enabled provider and makes one active request with a
 * timeout, falling back to the newest last-known. An atomic flag makes the promise settle once,
 * whichever of the fix, the timeout or a security error comes first.
 */
package com.galvara.gym

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.atomic.AtomicBoolean

// Freshness windows for reusing a last-known location.
private const val FRESH_PRECISE_MS = 2 * 60 * 1000L
private const val FRESH_COARSE_MS = 10 * 60 * 1000L

// How long an active location request may run before it is abandoned.
private const val TIMEOUT_MS = 20_000L

/**
 * JS surface for the native gym reminders and for current location lookups.
 */
class GalvaRaGymModule : Module() {
  /**
   * Read on every call, so a missing React context throws instead of handing out null.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw IllegalArgumentException("React context is not available")

  override fun definition() = ModuleDefinition {
    Name("GalvaRaGym")

    // Accuracy-gated, fresh last-knowns first, then an active request from a
    // provider matching the requested precision.
    AsyncFunction("currentPosition") { precise: Boolean, promise: Promise ->
      currentPosition(context, precise, promise)
    }

    // The radius arrives from JS as a Double and is narrowed to Float before it is passed on.
    AsyncFunction("watchGym") { lat: Double, lng: Double, radiusMeters: Double, label: String ->
      GymReminders.watch(context, lat, lng, radiusMeters.toFloat(), label)
    }

    AsyncFunction("stopWatching") { GymReminders.stop(context) }

    // Re-registers the gym reminder.
    AsyncFunction("rearm") { GymReminders.arm(context) }

    Function("markLogged") { dateKey: String -> GymReminders.markLogged(context, dateKey) }
  }

  /**
   * Accuracy and epoch-millisecond time are sent as Doubles; millisecond timestamps fit exactly in
   * a Double.
   */
  private fun toMap(location: Location) = mapOf(
    "latitude" to location.latitude,
    "longitude" to location.longitude,
    "accuracy" to location.accuracy.toDouble(),
    "time" to location.time.toDouble(),
  )

  private fun currentPosition(context: Context, precise: Boolean, promise: Promise) {
    if (!GymReminders.hasLocation(context)) {
      promise.reject("E_PERMISSION", "Location permission is not granted.", null)
      return
    }

    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    // Only enabled providers that have a cached fix are kept; a SecurityException yields an empty
    // list, so the lookup still goes on to the active request.
    val lastKnowns = try {
      manager.getProviders(true)
        .mapNotNull { provider -> manager.getLastKnownLocation(provider) }
    } catch (error: SecurityException) {
      emptyList<Location>()
    }

    val now = System.currentTimeMillis()
    // Example: a 90-second-old fix with 50 m accuracy is reusable for a precise request, while a
    // 3-minute-old fix is reusable only for a coarse one.
    val freshness = if (precise) FRESH_PRECISE_MS else FRESH_COARSE_MS

    // A last-known that is both recent enough and accurate enough answers the
    // query without an active request.
    val reusable = lastKnowns
      .filter { now - it.time < freshness }
      .filter { !precise || it.accuracy <= 100f }
      .minByOrNull { it.accuracy }
    if (reusable != null) {
      promise.resolve(toMap(reusable))
      return
    }

    // Picks the newest fix regardless of age or accuracy, so even an old fix beats an error.
    val staleFallback = lastKnowns.maxByOrNull { it.time }

    // Precise requests prefer fused (API 31+), then GPS, then network; coarse requests use only
    // network, so a device with only GPS enabled gets null here.
    val provider = if (precise) {
      when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && manager.isProviderEnabled(LocationManager.FUSED_PROVIDER) -> LocationManager.FUSED_PROVIDER
        manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
        manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
        else -> null
      }
    } else if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) LocationManager.NETWORK_PROVIDER else null

    if (provider == null) {
      if (staleFallback != null) {
        promise.resolve(toMap(staleFallback))
      } else {
        promise.reject("E_UNAVAILABLE", "Location is turned off.", null)
      }
      return
    }

    val settled = AtomicBoolean(false)
    val main = Handler(Looper.getMainLooper())
    val cancellation = CancellationSignal()
    var updateListener: LocationListener? = null

    val settle: (Location?) -> Unit = { located ->
      if (settled.compareAndSet(false, true)) {
        // Clears the pending timeout on this handler so it cannot fire after a fix.
        main.removeCallbacksAndMessages(null)
        // Only set on the pre-API-30 path; it stops a single update that is still pending after a
        // timeout.
        updateListener?.let { manager.removeUpdates(it) }
        // A fresh fix wins; otherwise fall back to the newest last-known.
        val best = located ?: staleFallback
        if (best != null) {
          promise.resolve(toMap(best))
        } else {
          promise.reject("E_TIMEOUT", "Couldn't find where you are.", null)
        }
      }
    }

    // After 20 seconds the active request is cancelled and the fallback or E_TIMEOUT is used.
    main.postDelayed({
      cancellation.cancel()
      settle(null)
    }, TIMEOUT_MS)

    try {
      // API 30+ offers a one-shot current location; older devices use a single update.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        manager.getCurrentLocation(provider, cancellation, context.mainExecutor) { located ->
          settle(located)
        }
      } else {
        val singleUpdate = LocationListener { located -> settle(located) }
        updateListener = singleUpdate
        manager.requestSingleUpdate(provider, singleUpdate, Looper.getMainLooper())
      }
    } catch (error: SecurityException) {
      // Handled like a timeout, and the posted timeout is cleared by settle.
      settle(null)
    }
  }
}
