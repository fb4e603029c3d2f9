// Stand-in for libxposed service's XposedService (API 102). The framework behind it is a host
// program; here the host hands in its running targets and what a hot reload of one does.
package io.github.libxposed.service;

import android.os.Bundle;
import java.util.List;

public final class XposedService {
    public interface HotReloadCallback {
        void onHotReloadResult(HookedTarget target, HotReloadResult result);
    }

    /** The host's part of a hot reload. */
    public interface Reloader {
        HotReloadResult reload(HookedTarget target, Bundle extras);
    }

    private final String frameworkName;
    private final long frameworkVersionCode;
    private final List<HookedTarget> targets;
    private final Reloader reloader;

    public XposedService(String frameworkName, long frameworkVersionCode, List<HookedTarget> targets, Reloader reloader) {
        this.frameworkName = frameworkName;
        this.frameworkVersionCode = frameworkVersionCode;
        this.targets = targets;
        this.reloader = reloader;
    }

    public int getApiVersion() {
        return 102;
    }

    public String getFrameworkName() {
        return frameworkName;
    }

    public long getFrameworkVersionCode() {
        return frameworkVersionCode;
    }

    public List<HookedTarget> getRunningTargets() {
        return targets;
    }

    public void hotReloadModule(HookedTarget target, Bundle extras, HotReloadCallback callback) {
        if (target.getState() == HookedTarget.State.RELOADING) {
            callback.onHotReloadResult(target, new HotReloadResult(HotReloadResult.Status.IN_PROGRESS, null));
            return;
        }
        target.setState(HookedTarget.State.RELOADING);
        HotReloadResult result = reloader.reload(target, extras);
        target.setState(result.status() == HotReloadResult.Status.SUCCEEDED
                ? HookedTarget.State.UP_TO_DATE : HookedTarget.State.FAILED);
        callback.onHotReloadResult(target, result);
    }
}
