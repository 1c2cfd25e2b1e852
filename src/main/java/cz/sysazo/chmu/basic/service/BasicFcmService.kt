/*
 * Turns an incoming Firebase message that carries a notification payload into a high-priority
 * system notification and ignores messages without one. It returns early when the user has turned
 * notifications off and registers the warnings channel on Android 8 and later. It then builds the
 * notification from the payload body and attaches a tap intent to DrawerActivity, which carries an
 * orp_id from the data payload when the payload has one.
 */
package cz.sysazo.chmu.basic.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import cz.sysazo.chmu.basic.R
import cz.sysazo.chmu.basic.activity.DrawerActivity

import app.location.RemoteMessageNotifier

import mu.KotlinLogging

import org.json.JSONObject

class BasicFcmService: FirebaseMessagingService() {


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        remoteMessage.notification?.let {
            RemoteMessageNotifier(this).apply {
                
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (!notificationManager.areNotificationsEnabled()) {
                        KotlinLogging.logger("AbstractNotificationBuilder").debug { "Notifications are disabled" }
                        // This is a non-local return out of let and apply, so it leaves
                        // onMessageReceived itself and nothing is posted.
                        return
                    }
                }

                // On Android 8 and later the channel controls importance, lights and vibration,
                // and the matching builder calls below only take effect on older versions, so keep
                // both sets in step. Creating a channel whose id already exists does not reset
                // settings the user has changed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Create the NotificationChannel
                    val name = context.getString(R.string.notification_channel_name)
                    val descriptionText = context.getString(R.string.notification_channel_description)
                    val importance = NotificationManager.IMPORTANCE_HIGH
                    val channel = NotificationChannel("warnings", name, importance)
                    descriptionText?.let {
                        channel.description = it
                        
                    }
                    channel.enableLights(true)
                    channel.lightColor = Color.RED
                    channel.vibrationPattern = vibrationPattern
                    channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

                    // Register the channel with the system
                    notificationManager.createNotificationChannel(channel)
                }

                val builder = NotificationCompat.Builder(context, "warnings").apply {
                    setPriority(NotificationCompat.PRIORITY_HIGH)
                    // Red light, on for 500 ms and off for 2000 ms.
                    setLights(Color.RED, 500, 2000)
                    setVibrate(vibrationPattern)
                    setDefaults(Notification.DEFAULT_SOUND)
                    setAutoCancel(true)
                    setSmallIcon(R.drawable.ic_notify_alert)
                    setContentTitle(context.getString(R.string.app_name))
                    setContentText(remoteMessage.notification?.body)

                }

                
                val intent = Intent(context, DrawerActivity::class.java)
                if (remoteMessage.data.isNotEmpty()) {
                    val customData = JSONObject(remoteMessage.data)
                    // optString returns an empty string when the key is missing, so the extra is
                    // added only for a non-empty value.
                    val orpId = customData.optString("orp_id")
                    if (orpId.isNotEmpty()) {
                        intent.putExtra("orp_id", orpId)
                    }
                }

                // FLAG_IMMUTABLE exists from API 23. CANCEL_CURRENT with the fixed request code 0
                // replaces the earlier pending intent, so a tap delivers the latest extras.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                else
                    PendingIntent.FLAG_CANCEL_CURRENT

                val pendingIntent = PendingIntent.getActivity(context, 0, intent, flags)

                builder.setContentIntent(pendingIntent)

                // The id is fixed at 0, so each new warning replaces the one still shown instead
                // of stacking.
                notificationManager.notify(0, builder.build())
            }
        }
    }

}
