/*
 * Reacts to the device finishing boot by deciding whether hourly promotion checks should resume.
 * If the application reports the app was opened within the last two days, it enables
 * NotificationReceiver and registers a repeating alarm that broadcasts to it. Otherwise it asks
 * the application to stop its wake-lock service.
 */
package com.apps.hindi.motiv.notif

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Log
import com.apps.hindi.motiv.ReaderApplication

class BootReceiver : BroadcastReceiver() {

    private var app: ReaderApplication? = null
    private var context: Context? = null

    override fun onReceive(context: Context?, intent: Intent) {

        if (intent.action == "android.intent.action.BOOT_COMPLETED") {
            this.context = context
            app = context?.applicationContext as? ReaderApplication
            // If the context's application is not a ReaderApplication, this yields Int.MAX_VALUE
            // and takes the stop branch, where the null app makes the call do nothing.
            val daysSinceLastOpened = app?.getNoOfDaysSinceLastOpened() ?: Int.MAX_VALUE
            Log.d("WHILOGS", "RECEIVER RUNNING with $daysSinceLastOpened")
            // Example: 2 days reschedules the alarm, while 3 days stops the service.
            if (daysSinceLastOpened <= 2) {
                startNotificationReceiver(context!!)
            } else {
                app?.stopWakeLockService(context)
            }
        }

    }

    private fun startNotificationReceiver(context: Context) {
        val notifyIntent = Intent(
            context,
            NotificationReceiver::class.java
        )
        // FLAG_NO_CREATE returns null rather than creating a PendingIntent when no matching one
        // exists, so this probes for an alarm left by an earlier run. The request code 0 and the
        // intent must match the ones used below.
        val existingAlarm = PendingIntent.getBroadcast(
            context,
            0,
            notifyIntent,
            PendingIntent.FLAG_NO_CREATE
        )
        // Schedule the alarm only when it is not already registered
        if (existingAlarm == null) {
            val receiver = ComponentName(
                context,
                NotificationReceiver::class.java
            )
            val pm = context.packageManager
            // The receiver is enabled before the alarm that targets it is set, and DONT_KILL_APP
            // keeps the running process alive through the change.
            pm.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val alarmIntent = PendingIntent.getBroadcast(
                context,
                0,
                notifyIntent,
                0
            )
            // Inexact repeating lets the system batch or shift each hourly tick.
            val interval: Long = AlarmManager.INTERVAL_HOUR
            // The first trigger is the current elapsed time, so a check runs right after boot and
            // then roughly hourly, waking the device if it is asleep.
            alarmManager.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime(),
                interval,
                alarmIntent
            )


        }
    }
}
