/*
 * Keeps each skin's favorite flag in a private SharedPreferences file under "is_fav_" plus the
 * skin id, where an id never set reads as false.
 */
package com.norsatia.skinpackNaruto

import android.content.Context
import android.content.SharedPreferences

class Prefs(context: Context) {
    val PREFS_FILENAME = "com.norsatia.skinpackattackontitan.prefs"
    val IS_FAV = "is_fav_"

    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)


    fun isFav(id:String):Boolean{
        return prefs.getBoolean(IS_FAV +id,false)
    }
    fun setFav(id:String ,fav:Boolean){
        prefs.edit().putBoolean(IS_FAV +id,fav).apply()
    }

}
