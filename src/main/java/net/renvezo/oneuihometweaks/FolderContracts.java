package net.renvezo.oneuihometweaks;

/**
 * The launcher class and member names FolderHooks needs on one SDK: the screen manager, the folder
 * close animator with its prepare(Long, Boolean) and no-argument geometry reset, the animator's
 * view-model field and that view model's screen-manager getter, and the class whose
 * handleKeyPolicy(Intent) sees the Home key (null skips the Home-key path).
 */
public record FolderContracts(
    String manager,
    String animator,
    String prepare,
    String resetGeometry,
    String viewModelField,
    String managerGetter,
    String homeKeyPolicyOwner
) {
    /**
     * Throws for an SDK without a reviewed contract, which install reports as FOLDER_UNSUPPORTED.
     * No SDK's folder animator and key policy names are known to this module yet.
     */
    public static FolderContracts forSdk(int sdk) {
        throw new UnsupportedOperationException("No folder contract for SDK " + sdk);
    }
}
