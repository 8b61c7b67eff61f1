/*
 * Describes the meson-python build backend as constant data: its label, the single module mesonpy,
 * and a map of the extra tools it needs, each keyed by tool name with a note on its role.
 */
package app.detect;

import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/** The meson-python backend. */
public final class MesonPythonBackend implements BuildBackend {
    private final String name = "meson-python";
    private final String packageName = "meson-python";
    private final List<String> modules = CollectionsKt.listOf("mesonpy");
    /**
     * Kotlin's mapOf keeps insertion order, so getNeeds yields meson before ninja.
     */
    private final Map<String, String> needs = MapsKt.mapOf(
            TuplesKt.to("meson", "configures the native extension"),
            TuplesKt.to("ninja", "compiles it"));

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
