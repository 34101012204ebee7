package com.ralvirex.driverapp

import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.iconics.typeface.ITypeface
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome

/**
 * The "fap" icons the app uses (drawer, job indicators), registered with Iconics at start-up. The
 * Font Awesome Pro font file is not part of this repository, so the icons are drawn from the free
 * Font Awesome 5 font that the fontawesome-typeface library ships, each with its nearest glyph.
 */
object FontAwesomeProFont : ITypeface {

    override val fontRes: Int
        get() = FontAwesome.fontRes

    override val characters: Map<String, Char> by lazy {
        Icon.values().associate { it.name to it.character }
    }

    override val mappingPrefix: String
        get() = "fap"

    override val fontName: String
        get() = "Font Awesome Pro"

    override val version: String
        get() = FontAwesome.version

    override val iconCount: Int
        get() = characters.size

    override val icons: List<String>
        get() = characters.keys.toList()

    override val author: String
        get() = FontAwesome.author

    override val url: String
        get() = FontAwesome.url

    override val description: String
        get() = FontAwesome.description

    override val license: String
        get() = FontAwesome.license

    override val licenseUrl: String
        get() = FontAwesome.licenseUrl

    override fun getIcon(key: String): IIcon = Icon.valueOf(key)

    enum class Icon(override val character: Char) : IIcon {
        fap_badge_check(FontAwesome.Icon.faw_certificate.character),
        fap_plane(FontAwesome.Icon.faw_plane.character),
        fap_steering_wheel(FontAwesome.Icon.faw_car.character),
        fap_sticky_note(FontAwesome.Icon.faw_sticky_note.character);

        override val typeface: ITypeface by lazy { FontAwesomeProFont }
    }
}
