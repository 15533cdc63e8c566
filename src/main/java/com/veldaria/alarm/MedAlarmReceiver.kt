/*
 * Handles the alarm broadcast and both notification-button broadcasts, which it tells apart only
 * by the mm_action extra. Every path reads the same JSON payload extra and appends an outbox
 * record through AlarmPrefs. Snooze re-arms with the same request code and target that
 * BootReceiver uses, so the new alarm replaces any pending one for that notifId.
 */
package com.veldaria.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import org.json.JSONObject

/**
 * Fires medication reminders scheduled through AlarmManager.
 *
 * Action handling:
 *   default (empty)  → post the notification; append fired outbox record.
 *   mm_checkin       → dismiss the notification; append outbox record.
 *   mm_snooze        → dismiss the notification; append snooze outbox record + reschedule +10 min.
 */
class MedAlarmReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context?, intent: Intent?) {
    val ctx = context ?: return
    val data = intent ?: return
    // The alarm intent carries no mm_action, so it falls to the else branch; button intents are
    // copies of it with mm_action added (and set as their intent action).
    val action = data.getStringExtra("mm_action") ?: ""
    val payload = NotifHelper.payloadOf(data)
    val id = payload.optString("id", "")
    val now = System.currentTimeMillis()

    try {
      val nid = NotifHelper.notifIdOf(payload)
      val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      when (action) {
        ACTION_CHECKIN -> {
          nm.cancel(nid)
          AlarmPrefs.appendOutbox(ctx, JSONObject().apply {
            put("type", "checkin"); put("id", id); put("at", now); put("source", "action")
          })
        }
        ACTION_SNOOZE -> {
          nm.cancel(nid)
          // Example: now = 1,000,000 ms gives newAt = 1,600,000, ten minutes later.
          val newAt = now + SNOOZE_MS
          AlarmPrefs.appendOutbox(ctx, JSONObject().apply {
            put("type", "snooze"); put("id", id); put("at", newAt); put("source", "action")
          })
          // Overwriting at in the payload makes the re-armed intent, and the time its later
          // notification shows, carry the snoozed time.
          payload.put("at", newAt)
          reschedule(ctx, payload)
        }
        else -> {
          nm.notify(nid, NotifHelper.build(ctx, data))
          AlarmPrefs.appendOutbox(ctx, JSONObject().apply {
            // Records the scheduled time from the payload rather than the moment of delivery, and
            // falls back to now when the payload has none.
            put("type", "fired"); put("id", id); put("at", payload.optLong("at", now))
            put("source", "alarm")
          })
          Log.i(TAG, "fired slot=$id notif=$nid")
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "onReceive failed", e)
    }
  }

  /** Re-arm the alarm at payload.at; falls back to a window when exact alarms are not allowed. */
  private fun reschedule(ctx: Context, payload: JSONObject) {
    val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val fireIntent = NotifHelper.buildIntent(ctx, payload)
    val pi = PendingIntent.getBroadcast(
      ctx, NotifHelper.notifIdOf(payload), fireIntent, NotifHelper.piFlags()
    )
    val at = payload.optLong("at", System.currentTimeMillis())
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
      am.setWindow(AlarmManager.RTC_WAKEUP, at, 10 * 60 * 1000L, pi)
    } else {
      am.setAlarmClock(AlarmManager.AlarmClockInfo(at, pi), pi)
    }
    Log.i(TAG, "snoozed slot=${payload.optString("id", "")} at=$at")
  }
}
