/*
 * Binds a mutable property reference to mMoPubView on one BaseActivity. get and set go straight to
 * that field on each call, so the reference always sees the current view.
 */
package image.to.pdf

import com.mopub.mobileads.MoPubView

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class DestroyMoPubViewProperty(activity: BaseActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as BaseActivity).mMoPubView
    }

    /**
     * A null value fails the cast to non-null MoPubView and throws.
     */
    override fun set(value: Any?) {
        (receiver as BaseActivity).mMoPubView = value as MoPubView
    }

    override val name: String
        get() = "mMoPubView"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BaseActivity::class.java)
    }

    override fun getSignature(): String {
        return "getMMoPubView()Lcom/mopub/mobileads/MoPubView;"
    }
}
