/*
 * Acts as a bound, mutable reference to mAdmobAdView on the given BaseActivity. Code that holds it
 * can read or replace that activity's AdView without touching the activity directly.
 */
package image.to.pdf

import com.google.android.gms.ads.AdView

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class DestroyAdViewProperty(activity: BaseActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as BaseActivity).mAdmobAdView
    }

    /**
     * Null input throws, because the cast targets the non-null AdView type.
     */
    override fun set(value: Any?) {
        (receiver as BaseActivity).mAdmobAdView = value as AdView
    }

    override val name: String
        get() = "mAdmobAdView"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BaseActivity::class.java)
    }

    override fun getSignature(): String {
        return "getMAdmobAdView()Lcom/google/android/gms/ads/AdView;"
    }
}
