/*
 * Maps named countries to numeric dialling codes held as Short, with NotSet (0) as the default.
 * The companion's lookup turns a stored number back into a constant.
 */
package com.ralvirex.driverapp.businesslogic.base.models

/**
 * Each value is unique, so a lookup by number matches at most one constant.
 */
enum class CountryCode(val value: Short) {
    NotSet(0),
    USA(1),
    Russia(7),
    Egypt(20),
    SouthAfrica(27),
    Netherlands(31),
    Belgium(32),
    France(33),
    Spain(34),
    Hungary(36),
    UK(44),
    Denmark(45),
    Norway(47),
    Poland(48),
    Germany(49),
    Peru(51),
    Mexico(52),
    Argentina(54),
    Brazil(55),
    Chile(56),
    Colombia(57),
    Venezuela(58),
    Australia(61),
    Singapore(65),
    Pakistan(92),
    Morocco(212),
    Mauritius(230),
    Liberia(231),
    Nigeria(234),
    Kenya(254),
    Portugal(351),
    Luxembourg(352),
    Ireland(353),
    Finland(358),
    Bulgaria(359),
    Lithuania(370),
    Ukraine(380),
    Serbia(381),
    Montenegro(382),
    Kosovo(383),
    Croatia(385),
    CzechRepublic(420),
    Bermuda(441),
    Honduras(504),
    CostaRica(506),
    Panama(507),
    Haiti(509),
    Bolivia(591),
    Ecuador(593),
    Uruguay(598),
    Lebanon(961),
    Iraq(964),
    UAE(971),
    Qatar(974),
    Canada(1613);

    companion object {
        /**
         * Scans the constants in declaration order and returns the first match; any unlisted
         * number, e.g. 999, falls back to NotSet. values() builds a fresh array on each call.
         */
        fun getFromValue(value: Short): CountryCode =
            values().firstOrNull { it.value == value } ?: NotSet
    }
}
