/*
 * Turns push messages and app-raised events into system notifications that open MainActivity.
 * Firebase calls onMessageReceived, which takes the title, body and type from the message and
 * passes them to the companion's showLocalNotification. That static entry point accepts any
 * Context, so it registers the three channels itself before it posts. The type string selects the
 * channel, notification ID, priority and category. Each type has one fixed ID, so a new
 * notification replaces the previous one of the same type. onCreate must set notificationManager
 * before the private helpers use it, and new tokens are forwarded to MainActivity.saveFcmToken.
 */
package com.example.musicworldsonline

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import timber.log.Timber

class AppFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Assigned in onCreate and used by the instance helpers; the companion methods cannot reach it
     * and fetch their own NotificationManager.
     */
    private lateinit var notificationManager: NotificationManager

    /**
     * Channel IDs link posted notifications to the channels registered below. Each notification ID
     * also serves as the PendingIntent request code for its type.
     */
    companion object {
        private const val CHANNEL_ID_CALLS = "calls"
        private const val CHANNEL_ID_MESSAGES = "messages"
        private const val CHANNEL_ID_DEFAULT = "default"
        
        private const val NOTIFICATION_ID_CALL = 1
        private const val NOTIFICATION_ID_MESSAGE = 2
        private const val NOTIFICATION_ID_DEFAULT = 3

        /**
         * Builds the tap target: MainActivity with type, title and body as extras. CLEAR_TOP with
         * SINGLE_TOP hands the intent to an existing MainActivity through onNewIntent instead of
         * stacking a new one. NEW_TASK is needed because the caller may be a service rather than
         * an activity.
         */
        private fun createNotificationIntent(context: Context, type: String, title: String, body: String): Intent {
            return Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or 
                       Intent.FLAG_ACTIVITY_SINGLE_TOP or 
                       Intent.FLAG_ACTIVITY_NEW_TASK
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
                addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                putExtra("notification_type", type)
                putExtra("title", title)
                putExtra("body", body)
                // Добавляем уникальный идентификатор для каждого уведомления
                data = android.net.Uri.parse("musicworldsonline://$type/${System.currentTimeMillis()}")
            }
        }

        /**
         * Registers the channels, picks settings by type, wraps createNotificationIntent in a
         * PendingIntent and posts the result. Any exception is logged and swallowed, so callers
         * get no sign that posting failed.
         */
        fun showLocalNotification(context: Context, title: String, body: String, type: String) {
            try {
                Timber.d("Показываем локальное уведомление - Тип: %s, Заголовок: %s", type, title)
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // Channels exist only from Android 8.0 (API 26). Registering an existing ID
                // creates no duplicate; the system updates only user-visible text such as the
                // name. So these Russian names replace the English ones set in onCreate, while
                // sound, lights and importance keep the values from the first registration.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    // Создаем каналы уведомлений для Android 8.0+
                    val callsChannel = NotificationChannel(
                        CHANNEL_ID_CALLS,
                        "Звонки",
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        enableVibration(true)
                        enableLights(true)
                        lightColor = android.graphics.Color.RED
                        setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE), null)
                    }

                    val messagesChannel = NotificationChannel(
                        CHANNEL_ID_MESSAGES,
                        "Сообщения",
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        enableVibration(true)
                        enableLights(true)
                        lightColor = android.graphics.Color.GREEN
                        setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION), null)
                    }

                    val defaultChannel = NotificationChannel(
                        CHANNEL_ID_DEFAULT,
                        "Уведомления",
                        NotificationManager.IMPORTANCE_DEFAULT
                    ).apply {
                        enableVibration(true)
                        enableLights(true)
                        lightColor = android.graphics.Color.BLUE
                        setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION), null)
                    }

                    notificationManager.createNotificationChannels(
                        listOf(callsChannel, messagesChannel, defaultChannel)
                    )
                }

                // Destructures the Quadruple through its data-class component functions. Only the
                // exact strings "call" and "message" match. For example, "Call" or "invite" falls
                // to the default channel with ID 3, PRIORITY_DEFAULT and CATEGORY_STATUS. On API
                // 26+ the channel importance, not this priority, decides how intrusive the
                // notification is.
                val (channelId, notificationId, priority, category) = when (type) {
                    "call" -> Quadruple(CHANNEL_ID_CALLS, NOTIFICATION_ID_CALL, NotificationCompat.PRIORITY_MAX, NotificationCompat.CATEGORY_CALL)
                    "message" -> Quadruple(CHANNEL_ID_MESSAGES, NOTIFICATION_ID_MESSAGE, NotificationCompat.PRIORITY_HIGH, NotificationCompat.CATEGORY_MESSAGE)
                    else -> Quadruple(CHANNEL_ID_DEFAULT, NOTIFICATION_ID_DEFAULT, NotificationCompat.PRIORITY_DEFAULT, NotificationCompat.CATEGORY_STATUS)
                }

                val intent = createNotificationIntent(context, type, title, body)
                
                // FLAG_IMMUTABLE states mutability, which Android 12+ requires.
                // FLAG_UPDATE_CURRENT only matters when an equal intent already exists, such as
                // two posts of one type within the same millisecond.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    notificationId, // Используем уникальный ID для каждого типа уведомления
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // DEFAULT_ALL requests the default sound, vibration and lights on versions without
                // channels. Auto-cancel removes the notification when it is tapped.
                val notification = NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setPriority(priority)
                    .setCategory(category)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .build()

                // The ID is fixed per type, so a second "message" notification replaces the first
                // instead of stacking. Different types never replace each other.
                notificationManager.notify(notificationId, notification)
                Timber.d("Уведомление успешно показано")
            } catch (e: Exception) {
                Timber.e(e, "Ошибка при показе уведомления: %s", e.message)
            }
        }
    }

    /**
     * The manager must be assigned before createNotificationChannels runs, because that method and
     * the handle helpers dereference the lateinit field.
     */
    override fun onCreate() {
        super.onCreate()
        Timber.i("FirebaseMessagingService onCreate")
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannels()
    }

    /**
     * Firebase calls this when the registration token is issued or rotated. The token is passed
     * on, and a failure to store it is only logged.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        try {
            Timber.i("New FCM token received")
            // Сохраняем токен
            MainActivity.saveFcmToken(token)
        } catch (e: Exception) {
            Timber.e(e, "Error handling new token: %s", e.message)
        }
    }

    /**
     * Firebase delivers data messages here. Notification messages arrive here only while the app
     * is in the foreground; in the background the system shows them itself, bypassing this path
     * and its channel and ID choices.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        try {
            Timber.i("Received message: %s", remoteMessage.data)

            // Notification-payload fields win over data fields. For example, a data-only message
            // {"title":"Hi","type":"call"} yields title "Hi", body "" and type "call". A missing
            // type becomes "default", which the companion routes to the default channel.
            val title = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: "New Message"
            val body = remoteMessage.notification?.body ?: remoteMessage.data["body"] ?: ""
            val type = remoteMessage.data["type"] ?: "default"

            Timber.d("Processing notification - Title: %s, Body: %s, Type: %s", title, body, type)

            // The service itself is the Context. The companion obtains its own manager and
            // registers the channels again for every message.
            showLocalNotification(this, title, body, type)
            
        } catch (e: Exception) {
            Timber.e(e, "Error processing message: %s", e.message)
        }
    }

    /**
     * Registers the three channels with English names and descriptions each time the service is
     * created. Below API 26 it does nothing, and errors are logged only.
     */
    private fun createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Канал для звонков
                val callsChannel = NotificationChannel(
                    CHANNEL_ID_CALLS,
                    "Calls",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Incoming calls"
                    enableVibration(true)
                    enableLights(true)
                    lightColor = android.graphics.Color.BLUE
                    setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE), null)
                }

                // Канал для сообщений
                val messagesChannel = NotificationChannel(
                    CHANNEL_ID_MESSAGES,
                    "Messages",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "New messages"
                    enableVibration(true)
                    enableLights(true)
                    lightColor = android.graphics.Color.GREEN
                    setSound(
                        android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION),
                        null
                    )
                }

                // Канал для остальных уведомлений
                val defaultChannel = NotificationChannel(
                    CHANNEL_ID_DEFAULT,
                    "Default",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "Default notifications"
                    enableVibration(true)
                    enableLights(true)
                    lightColor = android.graphics.Color.GRAY
                    setSound(
                        android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION),
                        null
                    )
                }

                notificationManager.createNotificationChannels(
                    listOf(callsChannel, messagesChannel, defaultChannel)
                )
                
                Timber.d("Notification channels created successfully")
            } catch (e: Exception) {
                Timber.e(e, "Error creating notification channels: %s", e.message)
            }
        }
    }

    private fun handleCallNotification(title: String, body: String) {
        try {
            Timber.i("Building call notification")
            
            // Создаем интент для открытия MainActivity с данными уведомления
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or 
                       Intent.FLAG_ACTIVITY_SINGLE_TOP or 
                       Intent.FLAG_ACTIVITY_NEW_TASK
                action = "com.example.musicworldsonline.OPEN_APP"
                addCategory(Intent.CATEGORY_DEFAULT)
                data = android.net.Uri.parse("musicworldsonline://notification/call")
                putExtra("notification_type", "call")
                putExtra("title", title)
                putExtra("body", body)
            }

            val flags = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE

            val pendingIntent = PendingIntent.getActivity(
                this,
                NOTIFICATION_ID_CALL, // requestCode для call
                intent,
                flags
            )

            // The vibration pattern {0, 1000, 500, 1000} means: start at once, vibrate 1 s, pause
            // 0.5 s, vibrate 1 s. On API 26+ the channel's own settings decide sound and
            // vibration.
            val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID_CALLS)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_RINGTONE))
                .setVibrate(longArrayOf(0, 1000, 500, 1000))
                .setCategory(NotificationCompat.CATEGORY_CALL)

            notificationManager.notify(NOTIFICATION_ID_CALL, notificationBuilder.build())
            Timber.d("Call notification displayed: %s - %s", title, body)
        } catch (e: Exception) {
            Timber.e(e, "Error showing call notification: %s", e.message)
        }
    }

    /**
     * Same shape as the call helper, but uses the messages channel, request code and ID 2, and the
     * notification sound.
     */
    private fun handleMessageNotification(title: String, body: String) {
        try {
            Timber.i("Building message notification")
            
            // Создаем интент для открытия MainActivity с данными уведомления
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or 
                       Intent.FLAG_ACTIVITY_SINGLE_TOP or 
                       Intent.FLAG_ACTIVITY_NEW_TASK
                action = "com.example.musicworldsonline.OPEN_APP"
                addCategory(Intent.CATEGORY_DEFAULT)
                data = android.net.Uri.parse("musicworldsonline://notification/message")
                putExtra("notification_type", "message")
                putExtra("title", title)
                putExtra("body", body)
            }

            val flags = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE

            val pendingIntent = PendingIntent.getActivity(
                this,
                NOTIFICATION_ID_MESSAGE, // requestCode для message
                intent,
                flags
            )

            val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID_MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(longArrayOf(0, 1000, 500, 1000))
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)

            notificationManager.notify(NOTIFICATION_ID_MESSAGE, notificationBuilder.build())
            Timber.d("Message notification displayed: %s - %s", title, body)
        } catch (e: Exception) {
            Timber.e(e, "Error showing message notification: %s", e.message)
        }
    }

    /**
     * Same shape again for the default channel with ID 3 and PRIORITY_DEFAULT, with no custom
     * vibration and no category.
     */
    private fun handleDefaultNotification(title: String, body: String) {
        try {
            Timber.i("Building default notification")
            
            // Создаем интент для открытия MainActivity с данными уведомления
            val intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or 
                       Intent.FLAG_ACTIVITY_SINGLE_TOP or 
                       Intent.FLAG_ACTIVITY_NEW_TASK
                action = "com.example.musicworldsonline.OPEN_APP"
                addCategory(Intent.CATEGORY_DEFAULT)
                data = android.net.Uri.parse("musicworldsonline://notification/default")
                putExtra("notification_type", "default")
                putExtra("title", title)
                putExtra("body", body)
            }

            val flags = PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE

            val pendingIntent = PendingIntent.getActivity(
                this,
                NOTIFICATION_ID_DEFAULT, // requestCode для default
                intent,
                flags
            )

            val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID_DEFAULT)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSound(android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION))

            notificationManager.notify(NOTIFICATION_ID_DEFAULT, notificationBuilder.build())
            Timber.d("Default notification displayed: %s - %s", title, body)
        } catch (e: Exception) {
            Timber.e(e, "Error showing default notification: %s", e.message)
        }
    }

    // Вспомогательный класс для хранения четырех значений
    private data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
}
