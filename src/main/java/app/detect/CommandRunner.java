package app.detect;

import java.nio.file.Path;
import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Runs a command in a directory and yields its output.
 */
public interface CommandRunner {
    /**
     * A suspending call seen from Java; it returns the output or a suspension marker.
     */
    Object run(Path dir, List<String> args, Continuation<? super String> continuation);
}
