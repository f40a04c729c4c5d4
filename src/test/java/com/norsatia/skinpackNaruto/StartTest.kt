package com.norsatia.skinpackNaruto

import android.widget.TextView
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startOpensTheGridWithEverySkin() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        splash.findViewById<TextView>(R.id.start).performClick()
        assertTrue(splash.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity)
            .setup().get()
        val names = (0 until main.skinList.childCount).map {
            main.skinList.getChildAt(it).findViewById<TextView>(R.id.name).text.toString()
        }
        assertEquals(listOf("Orange Ninja", "Blue Ninja", "Green Ninja", "Grey Sensei", "Red Cloak"), names)
    }
}
