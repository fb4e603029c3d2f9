// Stand-in for libxposed service's HookedTarget (API 102): a process the framework hooks.
package io.github.libxposed.service;

/**
 * Holds a hooked process's name, uid and loaded version, plus a state that setState replaces.
 */
public final class HookedTarget {
    public enum State { UP_TO_DATE, STALE, RELOADING, FAILED }

    private final String processName;
    private final int uid;
    private final long loadedVersionCode;
    private volatile State state;

    public HookedTarget(String processName, int uid, long loadedVersionCode, State state) {
        this.processName = processName;
        this.uid = uid;
        this.loadedVersionCode = loadedVersionCode;
        this.state = state;
    }

    public String getProcessName() {
        return processName;
    }

    public int getUid() {
        return uid;
    }

    public long getLoadedVersionCode() {
        return loadedVersionCode;
    }

    public State getState() {
        return state;
    }

    public void setState(State value) {
        state = value;
    }
}
