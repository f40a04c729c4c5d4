package com.norsatia.skinpackNaruto

import android.app.Application

/**
 * The favourites store every screen reads; App sets it before any activity starts.
 */
lateinit var prefs: Prefs

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(applicationContext)
    }
}
