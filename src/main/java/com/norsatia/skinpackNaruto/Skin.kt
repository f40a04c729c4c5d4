package com.norsatia.skinpackNaruto

/**
 * One entry of assets/data.xml: skinFile names a PNG in assets/skins, thumbFile one in
 * assets/thumbs.
 */
class Skin(val id: String) {
    var name = ""
    var skinFile = ""
    var thumbFile = ""
}
