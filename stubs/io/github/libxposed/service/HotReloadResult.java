// Stand-in for libxposed service's HotReloadResult (API 102).
package io.github.libxposed.service;

public record HotReloadResult(Status status, String message) {
    public enum Status { SUCCEEDED, FAILED, UNSUPPORTED, IN_PROGRESS, PROCESS_DIED }
}
