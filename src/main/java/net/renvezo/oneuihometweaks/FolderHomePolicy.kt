/*
 * Stateless boolean checks combining caller-supplied flags and manager references.
 */
package net.renvezo.oneuihometweaks

internal object FolderHomePolicy {
    /**
     * True only for a home-key request on a visible root that either has focus or carries no
     * action or categories.
     */
    fun isVisibleHomeRequest(
        fromHomeKey: Boolean,
        rootVisible: Boolean,
        hasWindowFocus: Boolean,
        hasActionOrCategories: Boolean,
    ): Boolean =
        fromHomeKey && rootVisible && (hasWindowFocus || !hasActionOrCategories)

    fun preservesPreparedClose(
        preparedManager: Any?,
        resetManager: Any?,
        alreadyClosingToHome: Boolean,
    ): Boolean =
        preparedManager != null && preparedManager === resetManager && alreadyClosingToHome
}
