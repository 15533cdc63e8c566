/*
 * Builds the reminder notification and every intent the alarm flow uses. Alarm intents target
 * MedAlarmReceiver with the payload JSON in the mm_payload extra. build reads that payload back,
 * and its two buttons are copies of the same intent with mm_action set, so the receiver sees the
 * identical payload on every path; each copy also takes mm_action as its intent action, so a button's
 * PendingIntent never equals an alarm's. notifIdOf supplies both the notification id and the base for
 * all request codes.
 */
package com.veldaria.alarm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the reminder notification and the alarm intents.
 */
object NotifHelper {

  /** Idempotently create the high-importance channel. */
  fun ensureChannel(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Returning when the channel already exists makes repeated calls from build and BootReceiver
    // no-ops.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return
    val ch = NotificationChannel(
      CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH
    )
    ch.description = "到点提醒你按时服药"
    ch.enableVibration(true)
    ch.enableLights(true)
    ch.setShowBadge(true)
    ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    nm.createNotificationChannel(ch)
  }

  fun payloadOf(src: Intent): JSONObject {
    val raw = src.getStringExtra("mm_payload") ?: ""
    return try {
      // A missing, blank or unparseable extra yields an empty object, so callers get the defaults
      // of their opt lookups.
      if (raw.isBlank()) JSONObject() else JSONObject(raw)
    } catch (e: Exception) { JSONObject() }
  }

  fun buildIntent(ctx: Context, payload: JSONObject): Intent {
    val intent = Intent()
    intent.setClassName(ctx.packageName, MedAlarmReceiver::class.java.name)
    intent.putExtra("mm_payload", payload.toString())
    return intent
  }

  /**
   * A missing, zero or negative notifId becomes 1; for example, -5 gives 1 and 7 stays 7.
   */
  fun notifIdOf(payload: JSONObject): Int =
    payload.optInt("notifId", 1).let { if (it > 0) it else 1 }

  private fun bigText(p: JSONObject): String {
    val lines: JSONArray = p.optJSONArray("lines") ?: return p.optString("body", "")
    val sb = StringBuilder()
    for (i in 0 until lines.length()) {
      if (i > 0) sb.append('\n')
      sb.append(lines.optString(i))
    }
    // Example: lines ["A", "B"] gives "A\nB"; an empty array falls back to body, the same as a
    // missing one.
    return if (sb.isEmpty()) p.optString("body", "") else sb.toString()
  }

  /** Build the full reminder notification from an alarm-fire Intent. */
  @Suppress("DEPRECATION")
  fun build(ctx: Context, src: Intent): Notification {
    val p = payloadOf(src)
    val nid = notifIdOf(p)
    // The payload may name its own channel; ensureChannel below only creates the default one.
    val channelId = p.optString("channelId", CHANNEL_ID)
    val title = p.optString("title", "\uD83D\uDC8A 该吃药了")
    val body = p.optString("body", "")
    val route = p.optString("route", "pages/today/today")
    val at = p.optLong("at", System.currentTimeMillis())

    ensureChannel(ctx)
    val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(ctx, channelId)
    } else {
      Notification.Builder(ctx)
    }
    val appIcon = ctx.applicationInfo.icon
    b.setSmallIcon(if (appIcon != 0) appIcon else android.R.drawable.ic_dialog_info)
    b.setContentTitle(title)
    b.setContentText(body)
    b.setColor(0xFF3D7EFF.toInt())
    b.setAutoCancel(true)
    b.setShowWhen(true)
    // A non-positive at falls back to the current time for the shown timestamp.
    b.setWhen(if (at > 0) at else System.currentTimeMillis())
    b.setVisibility(Notification.VISIBILITY_PUBLIC)
    b.setCategory(Notification.CATEGORY_REMINDER)
    // Before API 26 there are no channels, so importance is set on each notification through
    // priority.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      b.setPriority(Notification.PRIORITY_HIGH)
    }
    b.setDefaults(Notification.DEFAULT_ALL)
    b.setStyle(Notification.BigTextStyle().bigText(bigText(p)))

    // Tap → launch the app via embedded mm_route.
    val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
    if (launch != null) {
      launch.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
          Intent.FLAG_ACTIVITY_SINGLE_TOP
      )
      launch.putExtra("mm_route", route)
      b.setContentIntent(PendingIntent.getActivity(ctx, nid, launch, piFlags()))
    }

    // Request codes nid*2+1 and nid*2+2 keep the two buttons from matching each other; for nid 3
    // they are 7 and 8.
    b.addAction(0, "已服药", actionPi(ctx, src, ACTION_CHECKIN, nid * 2 + 1))
    b.addAction(0, "稍后10分钟", actionPi(ctx, src, ACTION_SNOOZE, nid * 2 + 2))
    return b.build()
  }

  private fun actionPi(ctx: Context, src: Intent, action: String, code: Int): PendingIntent {
    val ai = Intent(src)
    ai.putExtra("mm_action", action)
    ai.action = action
    return PendingIntent.getBroadcast(ctx, code, ai, piFlags())
  }

  /**
   * UPDATE_CURRENT refreshes the extras on an existing matching PendingIntent, so a re-armed alarm
   * carries the newest payload.
   */
  fun piFlags(): Int =
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
}
