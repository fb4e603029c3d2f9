/*
 * Property reference that reads the "id" property of a GridSnapPlan.Item through its id() method.
 */
package net.renvezo.oneuihometweaks

import kotlin.jvm.internal.PropertyReference1Impl

private object GridSnapPlanIdProperty : PropertyReference1Impl(GridSnapPlan.Item::class.java, "id", "id()I", 0) {
    override fun get(receiver: Any?): Any = (receiver as GridSnapPlan.Item).id()
}
