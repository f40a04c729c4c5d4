/*
 * Shows a three-column grid of skins read once from the bundled data.xml asset, and lets the user
 * switch between all skins, favorites and search results. currentType picks which of skinArray,
 * favArray or customArray the adapter and both click handlers index into, so every adapter swap
 * sets currentType to match. Favorites are stored per skin id through prefs, and favArray is
 * rebuilt by filtering skinArray. A tap builds a preview intent; if an interstitial is loaded, the
 * preview is started from onAdClosed through openIntent and actualIntent instead.
 */
package com.norsatia.skinpackNaruto

import android.app.SearchManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import javax.xml.parsers.SAXParserFactory
import kotlinx.android.synthetic.main.activity_main.*
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

class MainActivity : AppCompatActivity() {
    /**
     * True only between a skin tap and the next tab switch; onAdClosed starts actualIntent only
     * while it is set.
     */
    internal var openIntent = false
    var skinArray = ArrayList<Skin>()
    var favArray = ArrayList<Skin>()
    var customArray = ArrayList<Skin>()
    internal lateinit var mInterstitialAd: InterstitialAd
    /**
     * 1 = all skins, 2 = favorites, 3 = search results.
     */
    var currentType = 1
    private lateinit var actualIntent:Intent
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // parseSkin must run before parseFavSkin, because favArray is built by filtering
        // skinArray.
        parseSkin()
        parseFavSkin()
        val context = this@MainActivity
        val gridLayoutManager = GridLayoutManager(context,3)
        skinList.layoutManager = gridLayoutManager
        skinList.adapter =SkinAdapter(context, skinArray, {clickListener(it)} , {longClickListener(it)})
        // A search query replaces the adapter set just above; queries shorter than 3 characters
        // leave the full list showing.
        if(Intent.ACTION_SEARCH == intent.action){
            intent.getStringExtra(SearchManager.QUERY)?.also { query ->
                doMySearch(query)
            }
        }

        showAll.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                showAll.setImageDrawable(ContextCompat.getDrawable(this@MainActivity, R.drawable.show_all))
                showFav.setImageDrawable(ContextCompat.getDrawable(this@MainActivity, R.drawable.showfav_inactive))
                // Tapping the tab that is already active only redraws the icons; an ad and an
                // adapter swap happen only on a real switch.
                if(currentType != 1) {
                    // Cleared so an ad shown on a tab switch does not open a stale preview when it
                    // closes.
                    openIntent = false
                    if (mInterstitialAd.isLoaded) {
                        mInterstitialAd.show()
                    }
                    currentType = 1
                    supportActionBar?.title = getString(R.string.short_app_name)
                    skinList.adapter = SkinAdapter(
                        this@MainActivity,
                        skinArray,
                        { clickListener(it) },
                        { longClickListener(it) })
                }
            }
        })

        showFav.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                showAll.setImageDrawable(ContextCompat.getDrawable(this@MainActivity, R.drawable.showall_inactive))
                showFav.setImageDrawable(
                    ContextCompat.getDrawable(
                        this@MainActivity,
                        R.drawable.show_fav
                    )
                )
                // Rebuilt on every tap so favorites toggled by long-press since the last visit are
                // picked up.
                parseFavSkin()
                if(currentType != 2){
                    openIntent = false
                    if (mInterstitialAd.isLoaded) {
                        mInterstitialAd.show()
                    }
                    currentType = 2
                    supportActionBar?.title = "Favorites"
                    skinList.adapter =SkinAdapter(this@MainActivity, favArray, {clickListener(it)} , {longClickListener(it)})
                } else {
                    // favArray backs the shown adapter, so it must hear that the list was rebuilt.
                    skinList.adapter?.notifyDataSetChanged()
                }
            }
        })


        // The listeners above only touch mInterstitialAd on a click, by which time this assignment
        // has run.
        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = getString(R.string.ad_unit_id)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                // Requests the next ad right away so a later tap or tab switch can show one.
                mInterstitialAd.loadAd(AdRequest.Builder().build())
                // Open the pending preview once the ad is dismissed
                if(openIntent) {
                    // actualIntent is set in clickListener together with openIntent, so it exists
                    // whenever this runs.
                    startActivity(actualIntent)
                }
            }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_menu,menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.searchIcon ->  onSearchRequested()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun doMySearch(query: String) {
        Log.d("check",query+" searched")
        // For example "ab" only shows the toast; currentType and the shown list stay as they were.
        if (query.length < 3){
            Toast.makeText(this, "Please Enter more then 3 charactes.", Toast.LENGTH_SHORT).show()
            return
        }
        supportActionBar?.title = "\"$query\" Results"
        currentType = 3
        customArray.clear()
        // Case-insensitive substring match in skinArray order, so "nar" matches a skin named
        // "Naruto".
        for(i in 0 until skinArray.size){
            if(skinArray[i].name.contains(query, ignoreCase = true)){
                customArray.add(skinArray[i])
            }
        }
        skinList.adapter = SkinAdapter(this@MainActivity, customArray, {clickListener(it)}, {longClickListener(it)})
    }


    /**
     * Toggles the favorite flag and redraws only that cell; in the favorites view the skin stays
     * in favArray until parseFavSkin runs on the next favorites tap. Returns true so the long
     * press is consumed.
     */
    internal fun longClickListener(position: Int): Boolean {
        val skin:Skin = when (currentType){
            1 -> skinArray[position]
            2 -> favArray[position]
            else ->customArray[position]
        }
        prefs.setFav(skin.id, !prefs.isFav(skin.id))
        skinList.adapter?.notifyItemChanged(position)
        return true
    }

    internal fun parseFavSkin(){
        favArray.clear()
        // Keeps the order of skinArray, which is the order of the XML.
        for (i in 0 until  skinArray.size){
            if(prefs.isFav(skinArray[i].id)){
                favArray.add(skinArray[i])
            }
        }
    }


    /**
     * position indexes the list chosen by currentType, which matches the adapter currently shown.
     */
    internal fun clickListener(position: Int){
        val skin:Skin = when (currentType){
            1 -> skinArray[position]
            2 -> favArray[position]
            else ->customArray[position]
        }
        val intent = Intent(this@MainActivity, PreViewActivity::class.java)
        intent.putExtra("id", skin.id)
        intent.putExtra("name", skin.name)
        intent.putExtra("skin",skin.skinFile)
        intent.putExtra("thumb",skin.thumbFile)
        openIntent = true
        actualIntent = intent
        // With an ad loaded the preview waits for onAdClosed; otherwise it opens at once.
        if (mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            startActivity(intent)
        }
    }

    private fun parseSkin(){
        val saxParserFactory = SAXParserFactory.newInstance()
        try {
            val saxParser = saxParserFactory.newSAXParser()
            val handler = object: DefaultHandler(){
                override fun startElement(
                    uri: String,
                    localName: String,
                    qName: String,
                    attributes: Attributes
                ) {
                    // Each <title> element, matched case-insensitively, becomes one Skin; its
                    // thumb and skin attributes get a "thumb" or "skin" prefix to form the file
                    // names.
                    if(qName.equals("title",true)){
                        val id = attributes.getValue("id")
                       val skin =  Skin(id)
                        skin.thumbFile = "thumb" + attributes.getValue("thumb")
                        skin.skinFile = "skin" + attributes.getValue("skin")
                        skin.name = attributes.getValue("name")
                        skinArray.add(skin)
                    }
                }

                override fun endElement(uri: String, localName: String, qName: String) {
                }
            }
            // use closes the asset stream even if parsing throws.
            assets.open("data.xml").use { inputStream ->
                saxParser.parse(inputStream,handler)
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    /**
     * Back returns to SplashActivity and finishes this activity instead of popping the stack.
     */
    override fun onBackPressed() {
        val intent = Intent(this, SplashActivity::class.java)
        startActivity(intent)
        finish()
    }
    override fun onResume() {
        super.onResume()
        // Requests a fresh ad on every resume, including when returning from the preview.
        mInterstitialAd.loadAd(AdRequest.Builder().build())
    }

}
