/*
 * Shows one skin image from the app's assets, chosen by intent extras, in a WebView, and lets the
 * user mark it as a favourite, save it to external storage, apply it to a game data folder, or
 * share a framed preview. onCreate builds a Skin from the extras, embeds the PNG as base64 in a
 * script, and loads the page only after layout so the view's real size can be written into it.
 * Save and apply both need write access to external storage; without it they request the
 * permission with code 99 or 100, and onRequestPermissionsResult resumes the matching action.
 * Copying runs in two AsyncTask inner classes that both stream assets through copyFile and report
 * in onPostExecute with a dialog or toast, while sharing draws and writes on the calling thread.
 */
package com.norsatia.skinpackNaruto

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

import kotlinx.android.synthetic.main.activity_pre_view.*

import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter

class PreViewActivity : AppCompatActivity() {

    /**
     * Assigned at the start of onCreate, before any listener exists, and read by every click
     * handler, the permission callback and both copy tasks.
     */
    lateinit var skin: Skin

    /**
     * The 400 and 800 defaults are replaced in the layout callback before webText is built, so the
     * page never sees them.
     */
    var web_width = 400
    var web_height = 800
    lateinit var webText: String

    /**
     * Created in onCreate and reloaded after every close, so each save click can show a fresh ad
     * if one is ready.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    @SuppressLint("WrongThread")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pre_view)

        val id = intent.getStringExtra("id")
        skin = Skin(id)
        skin.name = intent.getStringExtra("name")
        skin.skinFile = intent.getStringExtra("skin")
        skin.thumbFile = intent.getStringExtra("thumb")
        supportActionBar?.title=skin.name

        skinWebView.settings.run {
            javaScriptEnabled = true
            setAllowUniversalAccessFromFileURLs(true)
            domStorageEnabled = true
            setAllowFileAccessFromFileURLs(true)
            setAllowFileAccess(true)
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        skinWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)
        skinWebView.setScrollbarFadingEnabled(false)

        // getBitmapFromAssets returns null when the asset is missing or not an image, and the !!
        // then throws, ending onCreate with a NullPointerException.
        val bitmap : Bitmap = getBitmapFromAssets(this,"skins/${skin.skinFile}")!!

        val byteArrayOutputStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect; the bitmap is re-encoded only
        // to get bytes for the data URL.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()

        var encoded = Base64.encodeToString(byteArray, Base64.DEFAULT)
        // Base64.DEFAULT breaks its output into lines, and removing them keeps the data URL on one
        // line inside the single-quoted script string.
        encoded=encoded.replace("\n","")
         // The snippet is placed between defText1 and defText2, so it relies on that surrounding
         // text for the img variable it assigns.
         var imgCode = "\n" +
                 "img.src='data:image/png;base64,"+encoded+"';\n"

        // Before the first layout the view's width and height are 0, so the page is built only
        // once the layout pass has measured them.
        skinWebView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed first so that later layout passes, such as rotation or keyboard changes,
                // do not rebuild and reload the page.
                skinWebView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                web_width = skinWebView.width
                // For example, a 1080 by 1920 pixel view produces the text "1080,1720" between
                // defText3 and defText4.
                web_height = skinWebView.height-200
                webText = WebStrings.defText1+imgCode+WebStrings.defText2+WebStrings.defText3+"$web_width,$web_height"+WebStrings.defText4
                // With this base URL, relative references in the page resolve inside the APK's
                // assets, which the file-access settings above permit.
                skinWebView.loadDataWithBaseURL("file:///android_asset/",webText, "text/html", "utf-8", null)
            }
        })

        // The icon starts from the stored favourite state for this id.
        if (prefs.isFav(skin.id)){
            fav.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.fav))
        }else
            fav.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.fav_un))


        fav.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Flips the stored flag and then reads it back, so the icon follows whatever the
                // store actually holds.
                prefs.setFav(skin.id, !prefs.isFav(skin.id))
                if (prefs.isFav(skin.id))
                    fav.setImageDrawable(ContextCompat.getDrawable(this@PreViewActivity, R.drawable.fav))
                else
                    fav.setImageDrawable(ContextCompat.getDrawable(this@PreViewActivity, R.drawable.fav_un))
            }
        })

        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = getString(R.string.ad_unit_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener=object :AdListener(){
            override fun onAdClosed() {
                mInterstitialAd.loadAd(AdRequest.Builder().build())
            }
        }
        save.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The ad is shown only when one has loaded; the save or permission request below
                // runs at once and does not wait for the ad to close.
                if(mInterstitialAd.isLoaded){
                    mInterstitialAd.show()
                }
                // The no-argument call uses request code 99, which the permission callback maps
                // back to saveSkin.
                if (!isPermissionGranted(this@PreViewActivity))
                    requestPermission()
                else
                    saveSkin()
            }
        })
        apply.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Applying writes to external storage too; with no access it resumes from the
                // permission callback with request code 100.
                if (!isPermissionGranted(this@PreViewActivity)) {
                    requestPermission(100)
                    return
                }
                // A fresh task is created on every click because an AsyncTask instance can be
                // executed only once.
                var copy = copyFileToMinecraft()
                copy.execute(skin.skinFile,skin.name)
            }
        })
        share.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                combineImages()
            }
        })
    }

    /**
     * Builds a 585 by 873 bitmap: the preview drawable is stretched over all of it, then the
     * thumbnail, scaled to 432 by 384, is drawn at (76, 244), so it spans x 76 to 508 and y 244 to
     * 628. The result is written as a PNG, added to the gallery and offered to a share chooser,
     * all on the calling thread.
     */
    private fun combineImages() {
        val cs: Bitmap
        val c: Canvas
        cs = Bitmap.createBitmap(585, 873, Bitmap.Config.ARGB_8888)

        c = Canvas(cs)

        val frame = BitmapFactory.decodeResource(resources, R.drawable.preview)
       // Passing false turns off filtering, so scaling uses nearest-neighbour sampling and keeps
       // hard pixel edges.
       var scaledFrame = Bitmap.createScaledBitmap(frame,585, 873, false)


        var imgBitmap = getBitmapFromAssets(this,"thumbs/${skin.thumbFile}")
        imgBitmap = Bitmap.createScaledBitmap(imgBitmap,432,384,false)
        c.drawBitmap(scaledFrame, 0f, 0f, null)
        c.drawBitmap(imgBitmap, 76f, 244f, null)

        val root = Environment.getExternalStorageDirectory().toString()
        val f = File("$root/MineCraftSkins")
        if (!f.exists()) {
            f.mkdirs()
        }
        // For example, the name "Red Fox" gives the file Share_Red_Fox.png.
        val fileName = skin.name.replace(" ", "_")
        val dest = File(f, "Share_" + fileName + ".png")
        try {
            val out: OutputStream
            out = FileOutputStream(dest)
            cs.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
            addImageToGallery("$root/MineCraftSkins/Share_${fileName}.png", this)
            Toast.makeText(this, "Preview Saved at$root/MineCraftSkins/Share_${fileName}.png",
                Toast.LENGTH_SHORT).show()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // The authority must match the FileProvider declared for this package, or getUriForFile
        // throws IllegalArgumentException.
        val imageUri = FileProvider.getUriForFile(this,packageName+".provider",dest)
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "image/png"
        intent.putExtra(Intent.EXTRA_SUBJECT, "Preview Image")
        intent.putExtra(Intent.EXTRA_TEXT, "Preview Image")
        intent.putExtra(Intent.EXTRA_STREAM, imageUri)
        startActivity(Intent.createChooser(intent, "Share Preview Skin"))
    }

    private fun saveSkin() {
        var copy = copyFileAssets()
        copy.execute(skin.skinFile,skin.name)
    }


    /**
     * Copies skins/params[0] from assets to MineCraftSkins/<name>.png on external storage, where
     * params[1] supplies the name. The fields are set on the background thread and read in
     * onPostExecute on the main thread, and copied decides between the dialog and the toast.
     */
    private inner class copyFileAssets : AsyncTask<String, Unit, Unit>() {
        var copied = false
        lateinit var extStorageDirectory : String
        lateinit var name : String
        override fun doInBackground(vararg params: String) {

            try {
                var `in` = assets.open("skins/${params[0]}")
                extStorageDirectory = Environment.getExternalStorageDirectory().toString()
                // This string path and the File built on the next line name the same folder; the
                // string is kept for building file paths and messages.
                extStorageDirectory+="/MineCraftSkins"
                val f = File(Environment.getExternalStorageDirectory(),"MineCraftSkins")
                if (!f.exists()) {
                    f.mkdirs()
                }
                name = params[1].replace(" ","_")
                // The nested use blocks close the output stream first and then the asset stream,
                // even when copyFile throws.
                `in`.use { FileOutputStream(File(extStorageDirectory,"$name.png")).use { out -> copyFile(`in`, out) } }
                copied = true
            } catch (e: IOException) {
                e.printStackTrace()
                copied = false
            }
        }

        override fun onPostExecute(aVoid: Unit) {
            if (copied) {
                // The copy is registered with MediaStore only after it succeeds, so a failed save
                // adds no gallery entry.
                addImageToGallery("$extStorageDirectory/$name.png", this@PreViewActivity)
                val dialog = MaterialDialog(this@PreViewActivity)
                dialog.title(text = "Skin Saved")
                dialog.message(text = "Skin Saved at$extStorageDirectory/$name.png")
                dialog.positiveButton(text = "Ok") {
                    dialog.dismiss()
                }
                dialog.show()
            } else{
                Toast.makeText(this@PreViewActivity, "Failed to save skin.", Toast.LENGTH_LONG).show()
            }
            super.onPostExecute(aVoid)
        }

    }


    /**
     * Moves the stream through a 1024-byte buffer until read returns -1, writing only the count
     * each read returned, since a read can fill less than the buffer. Neither stream is closed
     * here; the callers' use blocks close them.
     */
    @Throws(IOException::class)
    private fun copyFile(`in`: InputStream, out: OutputStream) {
        val buffer = ByteArray(1024)
        var read: Int=`in`.read(buffer)
        while (read != -1) {
            out.write(buffer, 0, read)
            read = `in`.read(buffer)
        }
    }


    /**
     * Inserts a MediaStore row whose "_data" column holds the absolute path and whose DATE_TAKEN
     * is the current time, so gallery apps list the file. Exceptions are only printed, so a failed
     * insert never undoes the file write.
     */
    fun addImageToGallery(filePath: String, context: Context) {
        try {
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            values.put("_data", filePath)

            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Code 99 resumes saving and 100 resumes applying; onRequestPermissionsResult ignores any
     * other code.
     */
    private fun requestPermission(requestCode: Int = 99) {
        ActivityCompat.requestPermissions(
            this, arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), requestCode
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only one permission is requested, so only the first result is checked; an empty
            // array, as from a cancelled request, counts as a denial.
            99, 100 -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == 99) saveSkin() else copyFileToMinecraft().execute(skin.skinFile, skin.name)
            } else {
                val dialog = MaterialDialog(this)
                dialog.title(text = "Access Denied")
                dialog.message(text = "Please Grant Access to save Skin.")
                dialog.positiveButton(text = "Ok") {
                    dialog.dismiss()
                }
                dialog.show()
            }
        }
    }


    /**
     * Returns true only for PERMISSION_GRANTED, so any other result sends callers through the
     * request path.
     */
    fun isPermissionGranted(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }


    /**
     * Returns null rather than throwing when the asset cannot be opened.
     */
    fun getBitmapFromAssets(context: Context, skinFilePath: String): Bitmap? {
        val assetManager = context.assets
        var bitmap: Bitmap? = null
        try {
            val `is`: InputStream = assetManager.open(skinFilePath)
            // decodeStream returns null for bytes it cannot decode, so null also comes back when
            // the asset exists but is not an image.
            bitmap = `is`.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Copies the chosen skin asset to custom.png in the Games/com.mojang/minecraftpe folder on
     * external storage, creating each level as needed. It then rewrites options.txt in that folder
     * so that every line containing game_skintypefull ends in _Custom. Its fields are shared with
     * onPostExecute in the same way as in copyFileAssets.
     */
    private inner class copyFileToMinecraft : AsyncTask<String, Unit, Unit>() {
        var copied = false
        lateinit var extStorageDirectory: String
        lateinit var name: String
        override fun doInBackground(vararg params: String) {

            try {
                val optionsFile: File
                val `in`: InputStream = assets.open("skins/${params[0]}")
                extStorageDirectory = Environment.getExternalStorageDirectory().toString()
                var directory = File(
                    extStorageDirectory,
                    "Games"
                )
                if (!directory.exists() || !directory.isDirectory)
                    directory.mkdirs()
                directory = File(directory, "com.mojang")
                if (!directory.exists() || !directory.isDirectory)
                    directory.mkdirs()
                directory = File(directory, "minecraftpe")
                if (!directory.exists() || !directory.isDirectory)
                    directory.mkdirs()
                // This string must name the same folder as the directory File built above, since
                // the skin file and options.txt are both resolved from it.
                extStorageDirectory = extStorageDirectory + "/Games" +
                        "/com.mojang" + "/minecraftpe"
                name = params[1].replace(" ", "_")
                `in`.use { FileOutputStream(File(extStorageDirectory, "custom.png")).use { out -> copyFile(`in`, out) } }
                optionsFile = File(extStorageDirectory, "options.txt")
                val fin: FileReader
                val r: BufferedReader
                val sb = StringBuilder()
                var line: String?
                try {
                    // When options.txt is missing or cannot be read, the task returns here with
                    // copied still false, while custom.png has already been written.
                    fin = FileReader(optionsFile)
                    r = BufferedReader(fin)
                    r.use {
                        line = r.readLine()
                        while (line != null) {
                            sb.append(line).append('\n')
                            line = r.readLine()
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    return
                }

                val replaced: String = sb.toString()
                val lines = replaced.removeSuffix("\n").split("\n") as ArrayList<String>
                var brokenLine: String
                Log.d("check", lines.size.toString() + "")
                // Point the skin type option at the custom skin
                for (i in 0 until lines.size) {
                    if (lines[i].contains("game_skintypefull")) {
                        // Keeps everything up to the last underscore; for example,
                        // "game_skintypefull:abc_Def" becomes "game_skintypefull:abc_Custom".
                        // Every matching line is rewritten, not only the first.
                        brokenLine = lines[i].substring(0, lines[i].lastIndexOf("_"))
                        lines[i] = brokenLine + "_" + "Custom"
                        Log.d("check", brokenLine)
                    }
                }
                // Rebuilds the file with a newline after every line; the read loop's last '\n' was
                // dropped before the split, so no blank line is added.
                var finalReplace = ""
                for (i in 0 until lines.size) {
                    finalReplace += lines[i] + "\n"
                }
                try {
                    // Opening a FileOutputStream truncates the file, so the rebuilt text replaces
                    // the whole of options.txt, written in the platform's default charset.
                    val output =
                        OutputStreamWriter(
                            FileOutputStream(optionsFile)
                        )
                    output.write(finalReplace)
                    output.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                    return
                }
                // Reached only when options.txt was read and rewritten; any failure before leaves
                // the flag false, so the failure toast shows.
                copied = true
            } catch (e: IOException) {
                e.printStackTrace()
                copied = false
            }
        }

        override fun onPostExecute(aVoid: Unit) {
            if (copied) {
                val dialog = MaterialDialog(this@PreViewActivity)
                dialog.title(text = "Skin Changed")
                dialog.message(text = "Do you want to Open Minecraft?")
                dialog.positiveButton(text = "Yes") {
                    dialog.dismiss()
                    // This returns null when that package is not installed, and Yes then only
                    // closes the dialog.
                    val launchIntent = packageManager.getLaunchIntentForPackage("com.mojang.minecraftpe")
                    if (launchIntent != null) {
                        launchIntent.action = Intent.ACTION_MAIN
                        startActivity(launchIntent)
                    }
                }
                dialog.negativeButton(text = "No") {
                    dialog.dismiss()
                }
                dialog.show()
            } else {
                Toast.makeText(this@PreViewActivity, "Failed to save skin.", Toast.LENGTH_LONG).show()
            }
            super.onPostExecute(aVoid)
        }

    }
}
