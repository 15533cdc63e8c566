/*
 * Tests of the module's five jobs and the rules they rest on, each driven as Android delivers it:
 * a BOOT_COMPLETED broadcast, a fired alarm, a notification button's own PendingIntent.
 */
package com.veldaria.alarm

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import uts.sdk.modules.uniMedAlarm.ping
import uts.sdk.modules.uniMedAlarm.pingByJs

/**
 * Robolectric resets the application, preferences and shadow state for each test, so alarms and
 * notifications do not leak between tests.
 */
@RunWith(RobolectricTestRunner::class)
class MedAlarmTest {
  private val ctx: Context = RuntimeEnvironment.getApplication()
  private val am = shadowOf(ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
  private val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val prefs = ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
  /**
   * One hour ahead is the default trigger of item(); offsets of +1 ms or −2 h build later and past
   * items.
   */
  private val hour = System.currentTimeMillis() + 3600000L

  /**
   * Passing at = null leaves the key out entirely, which is the "item without at" case.
   */
  private fun item(n: Int, at: Long? = hour) =
    JSONObject().put("id", "slot$n").put("notifId", n).apply { if (at != null) put("at", at) }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Stores the items text as the app does, then reboots. */
  private fun boot(items: String) {
    prefs.edit().putString(KEY_ITEMS, items).commit()
    ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    idle()
  }

  /**
   * Serialises the objects into the JSON array text that the app stores.
   */
  private fun boot(vararg items: JSONObject) = boot(JSONArray(items.toList()).toString())

  private fun fireNext() {
    am.fireAlarm(am.peekNextScheduledAlarm())
    idle()
  }

  private fun intentOf(a: ShadowAlarmManager.ScheduledAlarm) = shadowOf(a.operation).savedIntent

  /**
   * JSONArray("") throws, so this is only called after at least one record has been written.
   */
  private fun outbox() = JSONArray(prefs.getString(KEY_OUTBOX, ""))

  /**
   * Records are appended, so the last element is the newest.
   */
  private fun lastRecord() = outbox().let { it.getJSONObject(it.length() - 1) }

  @Test
  fun `reboot arms each future item at its notifId, skipping past items and items without at`() {
    // Items 5 and 8 are ahead, 6 lies an hour in the past and 7 has no at, so only 5 and 8 are
    // armed, at hour and hour + 1.
    boot(item(5), item(6, hour - 7200000L), item(7, null), item(8, hour + 1))
    val alarms = am.scheduledAlarms
    // The request code equals the notifId, so arming the same item again targets the same
    // PendingIntent slot.
    assertEquals(listOf(5, 8), alarms.map { shadowOf(it.operation).requestCode })
    assertEquals(listOf(hour, hour + 1), alarms.map { it.triggerAtTime })
    val intent = intentOf(alarms[0])
    assertEquals(MedAlarmReceiver::class.java.name, intent.component!!.className)
    assertEquals("slot5", JSONObject(intent.getStringExtra("mm_payload")!!).getString("id"))
  }

  @Test
  fun `boot sets an alarm clock when exact alarms are allowed, else a 10-minute window`() {
    boot(item(1))
    // With exact alarms not allowed, the first boot gives a 10-minute window and no
    // AlarmClockInfo.
    assertEquals(10 * 60 * 1000L, am.scheduledAlarms[0].windowLengthMs)
    assertNull(am.scheduledAlarms[0].alarmClockInfo)
    ShadowAlarmManager.setCanScheduleExactAlarms(true)
    // Item 1's windowed alarm stays pending, so single picks out the one alarm that carries
    // AlarmClockInfo.
    boot(item(2))
    assertEquals(hour, am.scheduledAlarms.single { it.alarmClockInfo != null }.alarmClockInfo!!.triggerTime)
  }

  @Test
  fun `blank or broken items text arms nothing`() {
    // Neither empty nor unparseable text may throw, and both leave the schedule empty.
    boot("")
    boot("not json [")
    assertTrue(am.scheduledAlarms.isEmpty())
  }

  @Test
  fun `fired alarm posts the reminder and records it`() {
    val screen = ComponentName(ctx.packageName, "com.evtaren.MainActivity")
    shadowOf(ctx.packageManager).addActivityIfNotPresent(screen)
    shadowOf(ctx.packageManager).addIntentFilterForActivity(screen,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    boot(item(4).put("title", "T").put("body", "B").put("route", "pages/x")
      .put("lines", JSONArray().put("a").put("b")))
    fireNext()
    val n = shadowOf(nm).getNotification(4)
    assertEquals(CHANNEL_ID, n.channelId)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(CHANNEL_ID).importance)
    assertEquals("T", n.extras.getString("android.title"))
    assertEquals("B", n.extras.getString("android.text"))
    assertEquals("a\nb", n.extras.getCharSequence("android.bigText").toString())
    // The notification's when is the item's scheduled at, not the moment the alarm fired.
    assertEquals(hour, n.`when`)
    // Index 0 is the check-in button and index 1 the snooze button, which is how the button tests
    // below address them.
    assertEquals(listOf("已服药", "稍后10分钟"), n.actions.map { it.title })
    assertEquals("pages/x", shadowOf(n.contentIntent).savedIntent.getStringExtra("mm_route"))
    assertEquals("fired slot4 $hour", lastRecord().let { "${it["type"]} ${it["id"]} ${it["at"]}" })
  }

  @Test
  fun `a bare payload gets the default title, notifId 1 and no tap intent`() {
    // No id, notifId, title or route, so the defaults apply and the notification posts under id 1.
    boot(JSONObject().put("at", hour))
    fireNext()
    val n = shadowOf(nm).getNotification(1)
    assertEquals("\uD83D\uDC8A 该吃药了", n.extras.getString("android.title"))
    assertNull(n.contentIntent)
  }

  @Test
  fun `empty lines fall back to body, and a non-positive notifId becomes 1`() {
    // notifId 0 is not positive, so the notification lands under id 1; the empty lines array makes
    // big text fall back to body.
    boot(item(0).put("body", "B").put("lines", JSONArray()))
    fireNext()
    assertEquals("B", shadowOf(nm).getNotification(1).extras.getCharSequence("android.bigText").toString())
  }

  @Test
  fun `an existing channel is left as it is`() {
    // The channel is created beforehand with its own name and LOW importance, and the module must
    // keep both.
    nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "mine", NotificationManager.IMPORTANCE_LOW))
    boot(item(1))
    fireNext()
    val ch = nm.getNotificationChannel(CHANNEL_ID)
    assertEquals("mine ${NotificationManager.IMPORTANCE_LOW}", "${ch.name} ${ch.importance}")
  }

  @Test
  fun `check-in button records a checkin for its item`() {
    boot(item(1))
    fireNext()
    shadowOf(nm).getNotification(1).actions[0].actionIntent.send()
    idle()
    assertEquals("checkin slot1 action", lastRecord().let { "${it["type"]} ${it["id"]} ${it["source"]}" })
    // Pressing the button also removes the notification.
    assertNull(shadowOf(nm).getNotification(1))
  }

  @Test
  fun `snooze button records a snooze and re-arms the item 10 minutes on, replacing its pending alarm`() {
    boot(item(2))
    fireNext()
    // The second boot arms item 2 again under request code 2, so the snooze has a pending alarm to
    // replace; single() below shows it was replaced, not added.
    boot(item(2))
    val before = System.currentTimeMillis()
    shadowOf(nm).getNotification(2).actions[1].actionIntent.send()
    idle()
    val rec = lastRecord()
    assertEquals("snooze slot2", "${rec["type"]} ${rec["id"]}")
    assertNull(shadowOf(nm).getNotification(2))
    // The new at is click time plus SNOOZE_MS, bracketed between the clock read before the click
    // and the clock read at the check.
    assertTrue(rec.getLong("at") - SNOOZE_MS in before..System.currentTimeMillis())
    val alarm = am.scheduledAlarms.single()
    assertEquals(2, shadowOf(alarm.operation).requestCode)
    assertEquals(rec.getLong("at"), alarm.triggerAtTime)
    // The re-armed alarm's payload carries the updated at as well as its trigger.
    assertEquals(rec.getLong("at"), JSONObject(intentOf(alarm).getStringExtra("mm_payload")!!).getLong("at"))
  }

  @Test
  fun `a reminder's buttons leave every other reminder's pending alarm as it was`() {
    boot(item(1), item(3, hour + 1), item(4, hour + 2))
    fireNext()
    // Check-in and then snooze on reminder 1 leave three alarms pending: 3, 4 and the snoozed 1.
    // Firing all three must show 1, 3 and 4, so neither button touched the alarms of 3 or 4.
    for (i in 0..1) shadowOf(nm).getNotification(1).actions[i].actionIntent.send()
    idle()
    repeat(3) { fireNext() }
    assertEquals(listOf(1, 3, 4), nm.activeNotifications.map { it.id }.sorted())
  }

  @Test
  fun `unparseable outbox text is replaced by an array holding just the new record`() {
    // Text that is not a JSON array must not stop the new record from being stored.
    prefs.edit().putString(KEY_OUTBOX, "{broken").commit()
    boot(item(1))
    fireNext()
    val box = outbox()
    assertEquals(1, box.length())
    assertEquals("fired", box.getJSONObject(0)["type"])
  }

  @Test
  fun `ping and pingByJs give the module identifier`() {
    assertEquals("uni-med-alarm/0.2.0", ping())
    // pingByJs must return the same identifier as ping.
    assertEquals(ping(), pingByJs())
  }
}
