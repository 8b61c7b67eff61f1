/*
 * Describes the setuptools backend as constant data: its package label and the single module
 * setuptools.build_meta, both returned by the getters.
 */
package app.detect;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** The setuptools backend (the {@code setuptools.build_meta} entry point). */
public final class SetuptoolsBackend implements BuildBackend {
    private final String name = "setuptools";
    private final String packageName = "setuptools";
    /**
     * Kotlin's listOf gives a read-only list, so callers of getModules cannot add to it.
     */
    private final List<String> modules = CollectionsKt.listOf("setuptools.build_meta");

    @Override
    public String getLabel() {
        return packageName;
    }

    @Override
    public List<String> getModules() {
        return modules;
    }
}
