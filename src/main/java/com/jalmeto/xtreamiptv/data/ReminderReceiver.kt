/*
 * Handles the reminder alarm broadcast. It reads the extras that ReminderScheduler packs, posts a
 * notification that opens MainActivity, then removes the fired reminder from ReminderStore. The
 * id's hash code serves as both the pending-intent request code and the notification id, so a
 * repeated broadcast for one reminder replaces its notification rather than stacking another.
 */
package com.jalmeto.xtreamiptv.data

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.jalmeto.xtreamiptv.MainActivity

/** Fires at programme start and posts "starting now" with intent to open the app. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // Without an id the broadcast cannot be matched to a stored reminder, so nothing is posted
        // or removed.
        val id      = intent.getStringExtra("id")      ?: return
        val title   = intent.getStringExtra("title")   ?: "Program starting"
        val channel = intent.getStringExtra("channel") ?: ""
        ReminderScheduler.ensureChannel(ctx)

        val open = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pi = PendingIntent.getActivity(ctx, id.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notif = Notification.Builder(ctx, ReminderScheduler.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Starting now: $title")
            .setContentText(channel)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        ctx.getSystemService(NotificationManager::class.java)
            ?.notify(id.hashCode(), notif)

        // drop the fired reminder from the store
        val store = ReminderStore(ctx)
        // Rewrites the whole list minus this id; if the id is absent, the list is saved unchanged.
        store.save(store.all().filterNot { it.id == id })
    }
}
