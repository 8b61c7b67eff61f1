/*
 * Describes the flit-core build backend as fixed data: its package label and the two module paths,
 * flit_core.buildapi and flit.buildapi, returned by the getters.
 */
package app.detect;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** The flit-core backend. */
public final class FlitBackend implements BuildBackend {
    private final String name = "flit-core";
    private final String packageName = "flit-core";
    private final List<String> modules = CollectionsKt.listOf("flit_core.buildapi", "flit.buildapi");

    @Override
    public String getLabel() {
        // The label comes from packageName, not name, though both hold the same text.
        return packageName;
    }

    @Override
    public List<String> getModules() {
        return modules;
    }
}
