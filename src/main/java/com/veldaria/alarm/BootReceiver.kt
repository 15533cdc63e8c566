/*
 * After a reboot, reads the stored items array and re-arms one alarm for each item whose at time
 * is still ahead. Each item becomes the payload that MedAlarmReceiver later receives.
 */
package com.veldaria.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import org.json.JSONArray

/**
 * BOOT_COMPLETED receiver. Reboot wipes every pending AlarmManager
 * entry, so we read the persisted items JSON and re-arm each reminder
 * whose "at" time is still in the future.
 */
class BootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context?, intent: Intent?) {
    try {
      val ctx = context ?: return
      NotifHelper.ensureChannel(ctx)
      val raw = AlarmPrefs.readItems(ctx)
      if (raw.isBlank()) return
      val items = JSONArray(raw)
      val now = System.currentTimeMillis()
      val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
      var armed = 0
      for (i in 0 until items.length()) {
        val obj = items.optJSONObject(i) ?: continue
        val at = obj.optLong("at", 0)
        // Past items, and items with no at (read as 0), are skipped rather than fired late.
        if (at <= now) continue
        val pi = PendingIntent.getBroadcast(
          ctx, NotifHelper.notifIdOf(obj),
          NotifHelper.buildIntent(ctx, obj), NotifHelper.piFlags()
        )
        // On API 31+ without exact-alarm permission, setWindow lets the alarm fire anywhere in the
        // 10 minutes after at; otherwise setAlarmClock fires at the exact time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
          am.setWindow(AlarmManager.RTC_WAKEUP, at, 10 * 60 * 1000L, pi)
        } else {
          am.setAlarmClock(AlarmManager.AlarmClockInfo(at, pi), pi)
        }
        armed++
      }
      Log.i(TAG, "boot rescheduled $armed")
    } catch (e: Exception) {
      Log.e(TAG, "boot reschedule failed", e)
    }
  }
}
