/*
 * Wraps BaseActivity's mAdmobInter in a bound, mutable property reference. The activity from the
 * constructor is the receiver for every get and set.
 */
package image.to.pdf

import com.google.android.gms.ads.InterstitialAd

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class InterstitialLoadedProperty(activity: BaseActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as BaseActivity).mAdmobInter
    }

    /**
     * The receiver and value casts throw if either is not the expected type, and null fails the
     * cast to non-null InterstitialAd.
     */
    override fun set(value: Any?) {
        (receiver as BaseActivity).mAdmobInter = value as InterstitialAd
    }

    override val name: String
        get() = "mAdmobInter"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BaseActivity::class.java)
    }

    override fun getSignature(): String {
        return "getMAdmobInter()Lcom/google/android/gms/ads/InterstitialAd;"
    }
}
