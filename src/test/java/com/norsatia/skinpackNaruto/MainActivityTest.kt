/*
 * Robolectric tests that drive MainActivity against the real assets and resources. `launchMain`
 * builds and resumes the activity. `cells` idles the main looper so the RecyclerView lays out its
 * children, and `names` and `starRes` then read text and drawable ids from those children. The
 * tests expect data.xml to list the five skins of `allNames` in that order, with ids "1" to "5" by
 * position. Browse, favourites, search, tap and back are each checked through the views and the
 * intents the activity starts.
 */
package com.norsatia.skinpackNaruto

import android.app.SearchManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * This is the full browse order; a filtered list must be a subsequence of it.
 */
val allNames = listOf("Orange Ninja", "Blue Ninja", "Green Ninja", "Grey Sensei", "Red Cloak")

/**
 * A null intent launches plain browse mode, and `setup` takes the activity through create, start
 * and resume.
 */
fun launchMain(intent: Intent? = null): MainActivity =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

/** The grid's cells once the looper has run the pending layout. */
fun cells(main: MainActivity) = shadowOf(Looper.getMainLooper()).idle().let {
    (0 until main.skinList.childCount).map { main.skinList.getChildAt(it) }
}

/**
 * Only laid-out children are counted, so this sees every skin only while all of them fit on
 * screen.
 */
fun names(main: MainActivity) = cells(main).map { it.findViewById<TextView>(R.id.name).text.toString() }

/**
 * `createdFromResId` tells which of `fav` or `fav_un` the adapter set.
 */
fun starRes(main: MainActivity, position: Int) =
    shadowOf(cells(main)[position].findViewById<ImageView>(R.id.star).drawable).createdFromResId

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun browseShowsEverySkinInThreeColumns() {
        val main = launchMain()
        assertEquals(3, (main.skinList.layoutManager as GridLayoutManager).spanCount)
        assertEquals(allNames, names(main))
        val thumb = cells(main)[0].findViewById<ImageView>(R.id.thumb).drawable as BitmapDrawable
        // This checks that the cell holds a bitmap decoded from the thumbnail asset, 32 pixels
        // wide.
        assertEquals(32, thumb.bitmap.width)
        assertEquals(main.getString(R.string.short_app_name), main.supportActionBar!!.title)
    }

    @Test
    fun longPressTogglesFavouritesAndTabsSwitchLists() {
        val main = launchMain()
        assertEquals(R.drawable.fav_un, starRes(main, 1))
        // Position 1 is Blue Ninja, id "2", and the long-press listener must return true so the
        // press counts as handled.
        assertTrue(cells(main)[1].performLongClick())
        assertTrue(prefs.isFav("2"))
        assertEquals(R.drawable.fav, starRes(main, 1))

        // The favourites tab retitles the bar and narrows the list without starting any activity.
        main.showFav.performClick()
        assertEquals("Favorites", main.supportActionBar!!.title)
        assertEquals(listOf("Blue Ninja"), names(main))
        assertNull(shadowOf(main).nextStartedActivity)

        // After the long press the cell stays in the favourites list with its star cleared, and it
        // only disappears when the tab is clicked again.
        cells(main)[0].performLongClick()
        assertFalse(prefs.isFav("2"))
        assertEquals(R.drawable.fav_un, starRes(main, 0))
        main.showFav.performClick()
        assertEquals(emptyList<String>(), names(main))
        main.showAll.performClick()
        assertEquals(main.getString(R.string.short_app_name), main.supportActionBar!!.title)
        assertEquals(allNames, names(main))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun searchMatchesAnyCaseAndNeedsThreeLetters() {
        // The query "NIN" matches "Ninja" in any case, and the title quotes the query as typed.
        val found = launchMain(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "NIN"))
        assertEquals("\"NIN\" Results", found.supportActionBar!!.title)
        assertEquals(listOf("Orange Ninja", "Blue Ninja", "Green Ninja"), names(found))
        // Position 2 of the filtered list maps to Green Ninja, id "3", not to the third skin of
        // the full list.
        cells(found)[2].performClick()
        assertEquals("3", shadowOf(found).nextStartedActivity.getStringExtra("id"))

        // A two-letter query shows the toast with its exact wording and keeps the full list under
        // the app title.
        val short = launchMain(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "ni"))
        assertEquals("Please Enter more then 3 charactes.", ShadowToast.getTextOfLatestToast())
        assertEquals(short.getString(R.string.short_app_name), short.supportActionBar!!.title)
        assertEquals(allNames, names(short))
    }

    @Test
    fun tapOpensThePreviewOfThatSkin() {
        val main = launchMain()
        // Position 3 is Grey Sensei, and the preview intent carries its id, name, skin file and
        // thumb file as extras.
        cells(main)[3].performClick()
        val preview = shadowOf(main).nextStartedActivity
        assertEquals(PreViewActivity::class.java.name, preview.component!!.className)
        assertEquals("4", preview.getStringExtra("id"))
        assertEquals("Grey Sensei", preview.getStringExtra("name"))
        assertEquals("skin4.png", preview.getStringExtra("skin"))
        assertEquals("thumb4.png", preview.getStringExtra("thumb"))

        // Once id "5" is marked favourite directly, position 0 of the favourites list must open
        // Red Cloak.
        prefs.setFav("5", true)
        main.showFav.performClick()
        cells(main)[0].performClick()
        assertEquals("Red Cloak", shadowOf(main).nextStartedActivity.getStringExtra("name"))
    }

    @Test
    fun backReturnsToTheSplash() {
        val main = launchMain()
        // Back starts SplashActivity and finishes this screen.
        main.onBackPressed()
        assertEquals(SplashActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }
}
