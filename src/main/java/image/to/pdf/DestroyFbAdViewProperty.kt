/*
 * Provides a bound, mutable property reference to BaseActivity's mFBAdView, which holds a Facebook
 * ads AdView. It reads and writes that field on the activity supplied at construction.
 */
package image.to.pdf

import com.facebook.ads.AdView

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class DestroyFbAdViewProperty(activity: BaseActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as BaseActivity).mFBAdView
    }

    override fun set(value: Any?) {
        (receiver as BaseActivity).mFBAdView = value as AdView
    }

    override val name: String
        get() = "mFBAdView"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BaseActivity::class.java)
    }

    /**
     * JVM descriptor of the getter; it returns com.facebook.ads.AdView, not the Google AdView.
     */
    override fun getSignature(): String {
        return "getMFBAdView()Lcom/facebook/ads/AdView;"
    }
}
