/*
 * Gives a bound, mutable property reference to BaseActivity's mBannerListener. The constructor's
 * activity is the receiver, so each get or set works on that activity's current field.
 */
package image.to.pdf

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class BannerLoadedProperty(activity: BaseActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as BaseActivity).mBannerListener
    }

    override fun set(value: Any?) {
        (receiver as BaseActivity).mBannerListener = value as BaseActivity.BannerFailListener
    }

    override val name: String
        get() = "mBannerListener"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BaseActivity::class.java)
    }

    /**
     * Getter descriptor in JVM form: no parameters and a BannerFailListener result. Together with
     * name and owner, it identifies the property for reflection.
     */
    override fun getSignature(): String {
        return "getMBannerListener()Limage/to/pdf/BaseActivity\$BannerFailListener;"
    }
}
