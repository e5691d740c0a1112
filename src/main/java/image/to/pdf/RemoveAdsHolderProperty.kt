/*
 * Binds a mutable property reference to the mAdHolder ViewGroup of a given BaseActivity. get
 * returns the activity's current holder, and set replaces it.
 */
package image.to.pdf

import android.view.ViewGroup

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

class RemoveAdsHolderProperty(activity: BaseActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as BaseActivity).mAdHolder
    }

    /**
     * Casting null to non-null ViewGroup throws, so this cannot clear the field.
     */
    override fun set(value: Any?) {
        (receiver as BaseActivity).mAdHolder = value as ViewGroup
    }

    override val name: String
        get() = "mAdHolder"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(BaseActivity::class.java)
    }

    override fun getSignature(): String {
        return "getMAdHolder()Landroid/view/ViewGroup;"
    }
}
