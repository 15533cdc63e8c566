/*
 * The two action strings are matched against the mm_action extra in MedAlarmReceiver; SNOOZE_MS
 * works out to 10 × 60 × 1000 = 600,000 ms.
 */
package com.veldaria.alarm

/** Shared constants for the alarm receivers, prefs and notification helper. */
const val ACTION_CHECKIN = "mm_checkin"
const val ACTION_SNOOZE = "mm_snooze"
const val CHANNEL_ID = "mm_reminder_v2"
const val CHANNEL_NAME = "服药提醒"
const val SNOOZE_MS = 10 * 60 * 1000L
const val PREFS_FILE = "mm_alarm_prefs"
const val KEY_ITEMS = "mm_items_json"
const val KEY_OUTBOX = "mm_outbox_json"
const val TAG = "[med-alarm]"
