/*
 * Keeps two JSON strings in one private preferences file: the items array BootReceiver re-arms
 * from, and the outbox array that MedAlarmReceiver appends fired, check-in and snooze records to.
 */
package com.veldaria.alarm

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

/**
 * SharedPreferences access for the alarm side: reads the items JSON and
 * appends outbox records. All payloads are stored as JSON strings.
 */
object AlarmPrefs {

  fun prefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)

  /** Raw items JSON array. */
  fun readItems(ctx: Context): String =
    prefs(ctx).getString(KEY_ITEMS, "") ?: ""

  /** Append one outbox record. */
  fun appendOutbox(ctx: Context, rec: JSONObject) {
    val existing = prefs(ctx).getString(KEY_OUTBOX, "") ?: ""
    val arr = try {
      if (existing.isBlank()) JSONArray() else JSONArray(existing)
    } catch (e: Exception) {
      // Unparseable stored text is replaced by an empty array, which drops the earlier records.
      JSONArray()
    }
    arr.put(rec)
    prefs(ctx).edit().putString(KEY_OUTBOX, arr.toString()).apply()
  }
}
