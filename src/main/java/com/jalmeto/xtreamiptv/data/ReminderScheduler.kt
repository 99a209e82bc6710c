/*
 * Turns reminders into wake-up alarms that send a broadcast to ReminderReceiver at each reminder's
 * startMs. schedule and cancel rebuild the same PendingIntent from the reminder id, so cancel
 * matches the alarm that schedule set. rescheduleAll re-arms every future reminder in
 * ReminderStore.
 */
package com.jalmeto.xtreamiptv.data

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/** Reminder alarm scheduling; exact alarms when permitted, inexact otherwise. */
object ReminderScheduler {
    const val CHANNEL_ID = "program_reminders"

    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Creates the channel only when it does not exist yet.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Program reminders",
                    NotificationManager.IMPORTANCE_HIGH),
            )
        }
    }

    /** True when exact alarms are granted (auto on <=API30; needs consent on API31+). */
    fun exactAllowed(ctx: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ctx.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true

    /**
     * The request code comes from the id's hash, and the action and target component are fixed, so
     * repeated calls for one reminder match the same PendingIntent; FLAG_UPDATE_CURRENT refreshes
     * its title and channel extras.
     */
    private fun pending(ctx: Context, r: Reminder): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, r.id.hashCode(),
            Intent(ctx, ReminderReceiver::class.java)
                .setAction("com.jalmeto.xtreamiptv.REMINDER")
                .putExtra("id", r.id)
                .putExtra("title", r.title)
                .putExtra("channel", r.channelName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    fun schedule(ctx: Context, r: Reminder) {
        ensureChannel(ctx)
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val pi = pending(ctx, r)
        // Exact alarms fire at startMs even while the device idles; the fallback lets the system
        // defer delivery.
        if (exactAllowed(ctx)) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, r.startMs, pi)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, r.startMs, pi) // no exact perm
        }
    }

    fun cancel(ctx: Context, r: Reminder) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        am.cancel(pending(ctx, r))
    }

    fun rescheduleAll(ctx: Context) {
        val now = System.currentTimeMillis()
        // Only reminders that start after now are re-armed; past ones stay in the store untouched.
        ReminderStore(ctx).all().filter { it.startMs > now }.forEach { schedule(ctx, it) }
    }
}
