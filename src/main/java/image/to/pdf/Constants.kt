/*
 * Holds app-wide ad unit identifiers, the title-data service address and a daily limit as
 * companion members, so code reads them as Constants.X without an instance.
 */
package image.to.pdf

class Constants {
    companion object {
        var MOPUB_BANNER_ID = ""
        var FACEBOOK_BANNER_ID = ""

        // ADMOB BANNERS

        var ADMOB_BANNER_ID = "YOUR_ADMOB_BANNER_ID"
        var ADMOB_INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID"

        var ADMOB_BANNER_ID_PROMO = ""

        // The title-data service that RedirectInfoFetch posts to.
        var TITLE_DATA_URL = "https://TITLE_ID.playfabapi.com/Server/GetTitleData"
        val AD_UNIT_NATIVE = ""
        val AD_UNIT_NATIVE_PROMO = ""

        /**
         * Only this entry is const and fixed at compile time; the var entries can be reassigned at
         * runtime.
         */
        const val ADMOB_DAILY_LIMIT = 100

    }
}
