/*
 * Lists the anime sites the app can read, and gives each a short source code and a default base
 * URL. Callers are meant to read url rather than baseUrl. It first calls StringsHelper.resolve
 * with the lowercased constant name, for example "animesking" for ANIMESKING. Only when that
 * returns an empty string does it fall back to baseUrl, so a resolved value replaces the built-in
 * address.
 */
package xyz.gl.animesgratisbr.api

import unnamed.StringsHelper

/**
 * The lookup key in url comes from each constant's name. Renaming a constant changes that key, and
 * the source falls back to its baseUrl unless a value exists under the new name.
 */
enum class AnimeSource {

    ANIMEHAY {

        override val animeSourceCode: String
            get() = "AH"
        override val baseUrl: String
            get() = "http://animehay.tv"
    },
    CRUNCHYROLL {

        override val animeSourceCode: String
            get() = "CR"
        override val baseUrl: String
            get() = "https://www.crunchyroll.com"
    },
    MYANIMELIST {

        override val animeSourceCode: String
            get() = "MAL"
        override val baseUrl: String
            get() = "https://myanimelist.net"
    },
    YAYANIMES {

        override val animeSourceCode: String
            get() = "YA"
        override val baseUrl: String
            get() = "https://yayanimes.net"
    },
    ANIMESONEHD {

        override val animeSourceCode: String
            get() = "AO"
        override val baseUrl: String
            get() = "https://www.animesonehd.biz"
    },
    ANIMESGRATISBR {

        override val animeSourceCode: String
            get() = "AG"
        override val baseUrl: String
            get() = "https://www.animesgratisbr.biz"
    },
    ANIMESONLINEBR {

        override val animeSourceCode: String
            get() = "AB"
        override val baseUrl: String
            get() = "https://animesonlinebr.co"
    },
    MYANIMESONLINE {

        override val animeSourceCode: String
            get() = "MA"
        override val baseUrl: String
            get() = "https://www.myanimesonline.biz"
    },
    ANIMESLOG {

        override val animeSourceCode: String
            get() = "AL"
        override val baseUrl: String
            get() = "https://animeslog.com"
    },
    MEUSANIMES {

        override val animeSourceCode: String
            get() = "MSA"
        override val baseUrl: String
            get() = "https://meusanimes.com"
    },
    ANICLUBE {

        override val animeSourceCode: String
            get() = "AC"
        override val baseUrl: String
            get() = "https://aniclube.app"
    },
    MEUANIME {

        override val animeSourceCode: String
            get() = "MA"
        override val baseUrl: String
            get() = "https://www.meuanime.com"
    },
    NOWANIMES {

        override val animeSourceCode: String
            get() = "NA"
        override val baseUrl: String
            get() = "https://www.nowanimes.com"
    },
    ANIMESKING {

        override val animeSourceCode: String
            get() = "AK"
        override val baseUrl: String
            get() = "https://www.animesking.com"
    },
    ANITUBE {

        override val animeSourceCode: String
            get() = "AT"
        override val baseUrl: String
            get() = "https://www.anitube.site"
    },
    ANIMESUP {

        override val animeSourceCode: String
            get() = "AU"
        override val baseUrl: String
            get() = "https://animesup.net"
    },
    ANIMESONLINE {

        override val animeSourceCode: String
            get() = "AO"
        override val baseUrl: String
            get() = "https://animesonline.vip"
    };

    /**
     * Every constant listed overrides this, so the empty default is never returned by them. The
     * code is used as a bracketed tag in link labels, such as the first part of "[AK][DR]".
     */
    open val animeSourceCode: String
        get() = ""

    // Falls back to the built-in base url when no override is available for this source
    val url: String
        get() = StringsHelper.resolve(name.lowercase()).ifEmpty { baseUrl }

    /**
     * Each constant must supply this. In this file it is read only by url, when the resolved value
     * is empty.
     */
    abstract val baseUrl: String

}
