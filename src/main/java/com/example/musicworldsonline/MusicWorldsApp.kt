/*
 * Runs at process start: plants a Timber debug tree only in debug builds, so release builds log
 * nothing, then initializes OneSignal and tags the current user with role "artist".
 */
package com.example.musicworldsonline

import android.app.Application
import com.onesignal.OneSignal
import timber.log.Timber

class MusicWorldsApp : Application() {
    override fun onCreate() {
        super.onCreate()
        
        // Инициализация Timber для логирования
        if (BuildConfig.DEBUG) {
            Timber.plant(Timber.DebugTree())
        }

        // Инициализация OneSignal
        OneSignal.initWithContext(this, "YOUR_ONESIGNAL_APP_ID")
        
        // Устанавливаем тег для артиста
        OneSignal.User.addTag("role", "artist")
        
        Timber.d("🎯 OneSignal инициализирован")
    }
}
