package app.detect;

import com.altatix.projectmodel.version.Version;

import java.nio.file.Path;
import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Reads the version a runtime tool reports for itself.
 */
public interface VersionDetector {
    /**
     * A suspending call that completes with the Version the executable reports.
     */
    Object detectVersion(Path executable, List<String> baseCommand, Continuation<? super Version> continuation);
}
