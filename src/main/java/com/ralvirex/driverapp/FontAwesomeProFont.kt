package com.ralvirex.driverapp

import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.iconics.typeface.ITypeface

/**
 * The Font Awesome Pro icons the app names, as an Iconics font under the "fap" prefix
 * ("{fap_plane}"). The font file res/font/fontawesome_pro_font.ttf is a stand-in copied from a
 * system font (DejaVu Sans), as the licensed Pro font is not in the repository; the icon code
 * points are those of Font Awesome 5 Pro.
 */
object FontAwesomeProFont : ITypeface {

    override val fontRes: Int
        get() = R.font.fontawesome_pro_font

    override val characters: Map<String, Char> by lazy {
        Icon.values().associate { it.name to it.character }
    }

    override val mappingPrefix: String
        get() = "fap"

    override val fontName: String
        get() = "Font Awesome Pro"

    override val version: String
        get() = "5"

    override val iconCount: Int
        get() = characters.size

    override val icons: List<String>
        get() = characters.keys.toList()

    override val author: String
        get() = "Dave Gandy"

    override val url: String
        get() = "https://fontawesome.com/"

    override val description: String
        get() = "Font Awesome Pro icons used by the app"

    override val license: String
        get() = "Font Awesome Pro License"

    override val licenseUrl: String
        get() = "https://fontawesome.com/license"

    override fun getIcon(key: String): IIcon = Icon.valueOf(key)

    enum class Icon constructor(override val character: Char) : IIcon {
        fap_badge_check('\uf336'),
        fap_plane('\uf072'),
        fap_steering_wheel('\uf622'),
        fap_sticky_note('\uf249');

        override val typeface: ITypeface by lazy { FontAwesomeProFont }
    }
}
