package com.example.musicworldsonline.utils

import android.content.Context
import com.example.musicworldsonline.AppFirebaseMessagingService

/**
 * Test notifications for the debug menu and the page's AndroidInterface, one of each type.
 */
object FcmTestUtil {
    fun testCall(context: Context) {
        AppFirebaseMessagingService.showLocalNotification(context, "Тестовый звонок", "Входящий звонок", "call")
    }

    fun testMessage(context: Context) {
        AppFirebaseMessagingService.showLocalNotification(context, "Тестовое сообщение", "Новое сообщение", "message")
    }

    fun testNotification(context: Context) {
        AppFirebaseMessagingService.showLocalNotification(context, "Тестовое уведомление", "Проверка уведомлений", "default")
    }
}
