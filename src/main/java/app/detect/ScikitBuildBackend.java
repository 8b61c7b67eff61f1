/*
 * Describes the scikit-build-core backend as constant data: its label, the one module
 * scikit_build_core.build, and a one-entry map naming cmake as the tool it needs and why.
 */
package app.detect;

import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/** The scikit-build-core backend. */
public final class ScikitBuildBackend implements BuildBackend {
    private final String name = "scikit-build-core";
    private final String packageName = "scikit-build-core";
    private final List<String> modules = CollectionsKt.listOf("scikit_build_core.build");
    /**
     * Keys are tool names and values the reason text, the same shape as the needs map in
     * MesonPythonBackend.
     */
    private final Map<String, String> needs = MapsKt.mapOf(TuplesKt.to("cmake", "configures the native extension"));

    @Override
    public String getLabel() {
        return packageName;
    }

    @Override
    public List<String> getModules() {
        return modules;
    }

    @Override
    public Map<String, String> getNeeds() {
        return needs;
    }
}
