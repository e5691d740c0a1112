/*
 * Supplies one shared analytics object whose getInstance ignores the context and always returns
 * the same instance.
 */
package image.to.pdf

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics {

    fun logEvent(event: String, bundle: Bundle) {

    }

    companion object {

        private var mFirebaseAnalytics = FirebaseAnalytics()
        fun getInstance(context: Context): FirebaseAnalytics {
            return mFirebaseAnalytics
        }
    }
}
