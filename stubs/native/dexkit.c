/* Stand-in for DexKit's native library (libdexkit.so), which is served only for Android: the
 * DexKit classes in stubs/ do their work in Java, so this library only has to load, as
 * compat/DexKitNative.load() requires. */
int JNI_OnLoad(void *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    return 0x00010006; /* JNI_VERSION_1_6 */
}
