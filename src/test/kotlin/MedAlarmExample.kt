/*
 * The start example: plays the app's part (stores three reminders, provides the launcher screen), then
 * lets Android, here Robolectric, drive the module through its real receivers: reboot, the three
 * alarms, and two notification buttons. Run it with the README's start command.
 */
package com.veldaria.alarm

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.uniMedAlarm.pingByJs

@RunWith(RobolectricTestRunner::class)
class MedAlarmExample {
  private val ctx: Context = RuntimeEnvironment.getApplication()
  private val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
  /**
   * Fixed once when the test starts; printAlarms measures every trigger time against it, so an
   * item at now + 7200000 prints as +120 min.
   */
  private val now = System.currentTimeMillis()

  /** Prints every armed alarm: minutes from now, request code and the payload it carries. */
  private fun printAlarms() = shadowOf(am).scheduledAlarms.forEach {
    // Each alarm's item is read back from the "mm_payload" extra of the Intent saved inside its
    // PendingIntent.
    val payload = shadowOf(it.operation).savedIntent.getStringExtra("mm_payload")
    println("  alarm +${(it.triggerAtTime - now) / 60000} min, code ${shadowOf(it.operation).requestCode}: $payload")
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun run() {
    val items = JSONArray()
    // Item n falls n hours ahead with notifId n, so all three are in the future at reboot and are
    // armed under request codes 1, 2 and 3.
    for (n in 1..3) items.put(JSONObject().put("id", "slot$n").put("notifId", n).put("at", now + n * 3600000L)
      .put("title", "Reminder $n").put("body", "Take dose $n"))
    // Only the first item gets lines and only the second gets a route, so the printout contrasts
    // big text built from lines with big text from body, and a route extra with none.
    items.getJSONObject(0).put("lines", JSONArray().put("Aspirin 1 tablet").put("Vitamin D 1 capsule"))
    items.getJSONObject(1).put("route", "pages/detail/detail?id=slot2")
    // commit writes synchronously, so the stored text is in place before the boot broadcast is
    // sent.
    ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putString(KEY_ITEMS, items.toString()).commit()

    // Gives the package a MAIN/LAUNCHER activity, as an installed app would have.
    val screen = ComponentName(ctx.packageName, "com.evtaren.MainActivity")
    shadowOf(ctx.packageManager).addActivityIfNotPresent(screen)
    shadowOf(ctx.packageManager).addIntentFilterForActivity(screen,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

    println("identifier: ${pingByJs()}")
    // Robolectric queues broadcast delivery on the main looper, so idle() must run before the
    // armed alarms can be printed.
    ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    idle()
    println("after reboot:")
    printAlarms()

    // Fires alarms earliest first until none is left: peekNextScheduledAlarm gives null on an
    // empty schedule, and the elvis break ends the loop. The idle after each shot lets the
    // receiver post its notification.
    while (true) {
      shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm() ?: break)
      idle()
    }
    val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Sorting by id puts notifications 1, 2, 3 in item order, so shown[0] belongs to item 1 and
    // shown[1] to item 2.
    val shown = nm.activeNotifications.sortedBy { it.id }
    for (s in shown) {
      val n = s.notification
      println("notification ${s.id} on ${n.channelId}: ${n.extras.getString(Notification.EXTRA_TITLE)} / " +
        "${n.extras.getString(Notification.EXTRA_TEXT)} / big ${n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)}" +
        " / buttons ${n.actions.map { it.title }} / route ${shadowOf(n.contentIntent).savedIntent.getStringExtra("mm_route")}")
    }

    // The first button of item 1 (check-in) and the second button of item 2 (snooze). Each send is
    // followed by idle so the receiver runs before the next step.
    shown[0].notification.actions[0].actionIntent.send()
    idle()
    shown[1].notification.actions[1].actionIntent.send()
    idle()
    println("shown after the buttons: ${nm.activeNotifications.map { it.id }.sorted()}")
    // The outbox is read as raw text, with an empty string when nothing was recorded.
    println("outbox: ${ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(KEY_OUTBOX, "")}")
    println("armed:")
    // The three original alarms have fired, so this lists what the snooze re-armed.
    printAlarms()
  }
}
