/*
 * Decides whether a task's intent names the contextual search entry point, and whether a grouped
 * entry should be hidden.
 */
package net.renvezo.oneuihometweaks

internal object CircleSearchTaskPolicy {

    private const val GOOGLE = "com.google.android.googlequicksearchbox"
    private const val ENTRY = "com.google.android.apps.lens.ContextualSearchEntrypoint"
    private const val ACTION = "android.app.contextualsearch.action.LAUNCH_CONTEXTUAL_SEARCH"

    fun matches(packageName: String?, className: String?, action: String?): Boolean =
        packageName == GOOGLE && (className == ENTRY || action == ACTION)

    /**
     * An empty list gives false, so groups with no readable members stay visible; [true, false]
     * also stays.
     */
    fun hideGroup(members: List<Boolean>): Boolean =
        members.isNotEmpty() && members.all { it }
}
