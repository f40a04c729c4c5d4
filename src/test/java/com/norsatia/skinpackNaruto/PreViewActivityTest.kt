/*
 * Robolectric tests for PreViewActivity. Each test opens it with the exact intent MainActivity
 * sends for Orange Ninja (id "1", skin1.png). AsyncTask work is forced to run inline, and `idle`
 * drains posted main-thread work, so files, dialogs and started intents can be checked right after
 * a click. Files land under Robolectric's external storage directory. The storage permission is
 * granted or denied by calling `onRequestPermissionsResult` by hand. `dialogTexts` reads whatever
 * the latest dialog shows.
 */
package com.norsatia.skinpackNaruto

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import kotlinx.android.synthetic.main.activity_pre_view.*
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class PreViewActivityTest {
    /**
     * This is set in `openOrangeNinja` before every test.
     */
    lateinit var preview: PreViewActivity
    /**
     * The directory is looked up again on each read, so it always matches the current test
     * environment.
     */
    val storage: File get() = Environment.getExternalStorageDirectory()
    /**
     * These are the raw asset bytes; save and apply must copy them byte for byte.
     */
    val skinBytes get() = preview.assets.open("skins/skin1.png").use { it.readBytes() }

    @Before
    fun openOrangeNinja() {
        // Each task runs straight away on the calling thread instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        val main = launchMain()
        // Cell 0 is Orange Ninja, and reusing MainActivity's started intent keeps the extras
        // identical to real use.
        cells(main)[0].performClick()
        preview = Robolectric.buildActivity(PreViewActivity::class.java, shadowOf(main).nextStartedActivity)
            .setup().get()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The click is followed by draining the looper, so dialogs and writes posted from the handler
     * are done before asserting.
     */
    fun click(view: View) = view.performClick().also { idle() }

    /**
     * This walks the latest dialog's decor view depth first and collects the text of every
     * TextView, including titles, messages and buttons.
     */
    fun dialogTexts(): List<String> {
        val texts = ArrayList<String>()
        fun collect(view: View) {
            if (view is TextView) texts.add(view.text.toString())
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(ShadowDialog.getLatestDialog().window!!.decorView)
        return texts
    }

    @Test
    fun pageShowsTheSkinAtTheViewSize() {
        // This is the last `loadDataWithBaseURL` call on the WebView; its base URL is the asset
        // root.
        val page = shadowOf(preview.skinWebView).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/", page.baseUrl)
        // The base64 is cut out from the data URI prefix up to the next single quote, so the page
        // must wrap the image src in single quotes.
        val encoded = page.data.substringAfter("data:image/png;base64,").substringBefore("'")
        val bitmap = Base64.decode(encoded, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(64, bitmap.width)
        assertEquals(64, bitmap.height)
        // The size passed to the page is the view width and the view height minus 200, joined by a
        // comma.
        assertTrue(page.data.contains("${preview.skinWebView.width},${preview.skinWebView.height - 200}"))
    }

    @Test
    fun favTogglesTheStoredFavourite() {
        click(preview.fav)
        assertTrue(prefs.isFav("1"))
        assertEquals(R.drawable.fav, shadowOf(preview.fav.drawable).createdFromResId)
        click(preview.fav)
        assertFalse(prefs.isFav("1"))
        assertEquals(R.drawable.fav_un, shadowOf(preview.fav.drawable).createdFromResId)
    }

    @Test
    fun saveAsksForStorageAndCopiesTheSkin() {
        // Without the permission, Save only requests WRITE_EXTERNAL_STORAGE with request code 99.
        click(preview.save)
        val request = shadowOf(preview).lastRequestedPermission
        assertEquals(99, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        // The file name is the skin name with its space turned into an underscore.
        val saved = File(storage, "MineCraftSkins/Orange_Ninja.png")

        // A denied result shows "Access Denied" and writes nothing.
        preview.onRequestPermissionsResult(99, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue(dialogTexts().contains("Access Denied"))
        assertFalse(saved.exists())

        // A granted result copies the skin and shows "Skin Saved".
        preview.onRequestPermissionsResult(99, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertArrayEquals(skinBytes, saved.readBytes())
        assertTrue(dialogTexts().contains("Skin Saved"))
    }

    @Test
    fun applyWritesTheGameFilesAndOffersToOpenIt() {
        // The game folder and its options file are created first, because apply writes into an
        // existing layout.
        val game = File(storage, "Games/com.mojang/minecraftpe").apply { mkdirs() }
        val options = File(game, "options.txt")
        options.writeText("gfx_fancy:1\ngame_skintypefull:b3f_Standard\nmp_username:Steve\n")
        // The first Apply only requests permission, so custom.png must not exist yet.
        click(preview.apply)
        val request = shadowOf(preview).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        assertFalse(File(game, "custom.png").exists())
        // Earlier started activities are cleared so the null check further down sees only what the
        // dialog starts.
        shadowOf(preview).clearNextStartedActivities()
        preview.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The application must also hold the grant so the permission check on the next Apply
        // passes.
        shadowOf(preview.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(preview.apply)
        assertArrayEquals(skinBytes, File(game, "custom.png").readBytes())
        // Only the `game_skintypefull` value changes, from b3f_Standard to b3f_Custom; the other
        // lines keep their order and text.
        assertEquals("gfx_fancy:1\ngame_skintypefull:b3f_Custom\nmp_username:Steve\n", options.readText())

        assertTrue(dialogTexts().contains("Skin Changed"))
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // With no launcher activity registered for the game package, the positive button starts
        // nothing.
        assertNull(shadowOf(preview).nextStartedActivity)

        // After a launcher activity is registered for the package, the same button must start it.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.mojang.minecraftpe")
        val gameActivity = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.mojang.minecraftpe"; name = "Game" }
        }
        shadowOf(preview.packageManager).addResolveInfoForIntent(launcher, gameActivity)
        click(preview.apply)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("com.mojang.minecraftpe", shadowOf(preview).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun shareWritesThePreviewImageAndSendsIt() {
        // Share writes Share_Orange_Ninja.png at 585 by 873 pixels, then sends it through a
        // chooser wrapping ACTION_SEND.
        click(preview.share)
        val image = BitmapFactory.decodeFile(File(storage, "MineCraftSkins/Share_Orange_Ninja.png").path)
        assertEquals(585, image.width)
        assertEquals(873, image.height)
        val chooser = shadowOf(preview).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is a content URI from the FileProvider whose authority is the package name
        // plus ".provider".
        assertEquals("content", stream.scheme)
        assertEquals("com.norsatia.skinpackNaruto.provider", stream.authority)
    }
}
