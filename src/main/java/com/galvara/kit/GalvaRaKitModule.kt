package com.galvara.kit

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.OpenableColumns
import android.view.View

import androidx.core.content.FileProvider

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File

class GalvaRaKitModule : Module() {

	/**
	 * Throws once the React context is gone, so every function using it fails instead of running
	 * without one.
	 */
	private val context: Context get() = appContext.reactContext ?: throw IllegalArgumentException("React context is not available")

	private var pendingPick: Promise? = null
	private var pendingKind = "text"

	override fun definition() = ModuleDefinition {
		Name("GalvaRaKit")

		// Workout notification button actions arrive as this event.
		Events("onWorkoutAction")

		OnStartObserving("onWorkoutAction") {
			// Events go to JavaScript only while it is observing; the listener is cleared on stop
			// and on destroy.
			WorkoutActions.setListener { action ->
				sendEvent("onWorkoutAction", mapOf("action" to action))
			}
		}

		OnStopObserving("onWorkoutAction") {
			WorkoutActions.setListener(null)
		}

		OnDestroy {
			WorkoutActions.setListener(null)
		}

		// Tell the live-workout notification what's on screen.
		Function("showWorkout") { content: Map<String, Any?> ->
			WorkoutNotification.show(context, content)
		}

		Function("clearWorkout") {
			WorkoutNotification.clear(context)
		}

		// Any notification actions parked since the screen was last open.
		Function("takePendingActions") {
			WorkoutActions.drain(context)
		}

		// Hand the home-screen widget our sessions, and redraw it, since
		// widgets never refresh themselves.
		Function("updateWidget") { sessions: Map<String, Any?> ->
			WeekWidget.save(context, sessions)
			WeekWidget.refreshAll(context)
		}

		// Draws the share card from its React Native view into a PNG in the
		// cache and returns its file url.
		//
		// Has to run on the UI thread, since it is asking a View to draw itself.
		AsyncFunction("captureView") { viewTag: Int, promise: Promise ->
			val view = appContext.findView<View>(viewTag)
			// createBitmap throws on a zero width or height, so unlaid-out views are refused here.
			if (view == null || view.width <= 0 || view.height <= 0) {
				promise.reject("E_VIEW", "That card isn't on screen yet.", null)
				return@AsyncFunction
			}
			try {
				val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
				view.draw(Canvas(bitmap))

				val dir = File(context.cacheDir, "share").apply { mkdirs() }
				// Each capture empties the share folder first, so it holds one card, and a url
				// returned by an earlier capture stops pointing at a file.
				dir.listFiles()?.forEach { it.delete() }
				val file = File(dir, "galvara-${System.currentTimeMillis()}.png")
				file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
				// Frees the pixels now; the bitmap isn't used after this.
				bitmap.recycle()

				promise.resolve(android.net.Uri.fromFile(file).toString())
			} catch (e: Exception) {
				promise.reject("E_CAPTURE", e.message ?: "Couldn't draw the card.", e)
			}
		}.runOnQueue(Queues.MAIN)

		// Shares an image file with a message, through the system sheet.
		AsyncFunction("shareImage") { uri: String, text: String ->
			val path = android.net.Uri.parse(uri).path ?: throw IllegalArgumentException("Not a file")
			val file = File(path)
			// getUriForFile throws IllegalArgumentException when the file lies outside the paths
			// that provider exposes.
			val fileUri = FileProvider.getUriForFile(context, "${context.packageName}.FileSystemFileProvider", file)

			val send = Intent(Intent.ACTION_SEND).apply {
				type = "image/png"
				putExtra(Intent.EXTRA_STREAM, fileUri)
				if (text.isNotBlank()) putExtra(Intent.EXTRA_TEXT, text)
				// Without the read grant the receiving app can't open the content uri.
				addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
			}

			// Required when the start falls back to the non-activity context.
			val chooser = Intent.createChooser(send, "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			// Off the activity when there is one, so the sheet opens over the app.
			(appContext.currentActivity ?: context).startActivity(chooser)
		}

		// Opens the system document picker for a photo or an export file.
		// One picker at a time, held here, so the reply has exactly one
		// place to come back to.
		AsyncFunction("pickFile") { kind: String, promise: Promise ->
			val activity = appContext.currentActivity
			if (activity == null) {
				promise.reject("E_ACTIVITY", "SetScribe isn't in front.", null)
				return@AsyncFunction
			}

			// A pick still waiting is settled with null before the new one
			// takes its place.
			pendingPick?.resolve(null)
			pendingPick = promise
			pendingKind = kind

			val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
				addCategory(Intent.CATEGORY_OPENABLE)
				if (kind == "image") {
					type = "image/*"
				} else {
					type = "*/*"
					putExtra(
						Intent.EXTRA_MIME_TYPES,
						arrayOf(
							"text/csv",
							"text/comma-separated-values",
							"text/plain",
							"application/csv",
							"application/vnd.ms-excel",
							"application/octet-stream"
						)
					)
				}
			}
			activity.startActivityForResult(intent, PICK_FILE_REQUEST)
		}

		// The picker answers through the activity; settle the held promise
		// with what came back.
		OnActivityResult { activity, payload ->
			if (payload.requestCode != PICK_FILE_REQUEST) return@OnActivityResult
			// A result with no held promise is dropped; nothing is waiting for it.
			val promise = pendingPick ?: return@OnActivityResult
			// Cleared before settling, so a second result for the same request can't settle the
			// promise again.
			pendingPick = null

			val uri = payload.data?.data
			if (payload.resultCode != Activity.RESULT_OK || uri == null) {
				promise.resolve(null)
				return@OnActivityResult
			}

			try {
				promise.resolve(readPicked(uri))
			} catch (e: Exception) {
				promise.reject("E_READ", e.message ?: "Couldn't read that file.", e)
			}
		}
	}

	private fun readPicked(uri: android.net.Uri): Map<String, Any> {
		val resolver = context.contentResolver
		val name = displayName(uri)

		// The kind from the most recent pickFile decides how this result is read.
		if (pendingKind == "image") {
			// One photo at a time, so the photo cache never holds more than one.
			val dir = File(context.cacheDir, "picked").apply { mkdirs() }
			dir.listFiles()?.forEach { it.delete() }
			val out = File(dir, "photo-${System.currentTimeMillis()}")
			(resolver.openInputStream(uri)
				?: throw IllegalStateException("Couldn't open that photo."))
				.use { input -> out.outputStream().use { input.copyTo(it) } }
			// Photos come back as a file url rather than their contents.
			return mapOf("name" to name, "uri" to android.net.Uri.fromFile(out).toString())
		}

		// A workout export is text; anything past 25 MB is refused.
		val bytes = (resolver.openInputStream(uri)
			?: throw IllegalStateException("Couldn't open that file."))
			.use { input ->
				val buffer = java.io.ByteArrayOutputStream()
				val chunk = ByteArray(64 * 1024)
				var total = 0L
				while (true) {
					val n = input.read(chunk)
					if (n < 0) break
					total += n
					// Checked before the write, so the buffer never holds more than 25 × 1024 ×
					// 1024 = 26,214,400 bytes.
					if (total > 25L * 1024L * 1024L) {
						throw IllegalStateException("That file is too big to be a workout export.")
					}
					buffer.write(chunk, 0, n)
				}
				buffer.toByteArray()
			}
		// Malformed UTF-8 bytes become replacement characters instead of failing.
		return mapOf("name" to name, "text" to String(bytes, Charsets.UTF_8))
	}

	private fun displayName(uri: android.net.Uri): String {
		context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
			?.use { cursor ->
				if (cursor.moveToFirst()) return cursor.getString(0) ?: "file"
			}
		// Used when the provider gives no cursor or no rows.
		return uri.lastPathSegment ?: "file"
	}

	companion object {
		private const val PICK_FILE_REQUEST = 7431
	}
}
