/*
 * Checks the launch path: pressing Start on the splash screen finishes it, and the intent it
 * started opens MainActivity in browse mode with all five skins listed in data.xml order.
 */
package com.norsatia.skinpackNaruto

import android.widget.TextView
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
        // The splash screen's own started intent is reused, so the grid opens exactly as a real
        // start would open it.
        val main = launchMain(shadowOf(splash).nextStartedActivity)
        assertEquals(allNames, names(main))
    }
}
