package com.example.musicworldsonline

/**
 * What Android's build generates; this Maven build is a debug build.
 */
object BuildConfig {
    const val DEBUG = true
}
