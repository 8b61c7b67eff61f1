package app.detect;

import com.altatix.client.response.LevelResponse;

import java.util.List;
import java.util.Set;

import kotlin.coroutines.Continuation;

/**
 * Reads the recorded levels of one or more fact kinds as {@link LevelResponse}s, and formats them.
 */
public interface LevelSource {
    /** The fact kinds this source reads levels for. */
    Set<String> getKinds();

    /** Other names this source's kinds are known under. */
    Set<String> getAliases();

    /**
     * Read this source's levels for the given context, one {@code LevelResponse} per level found.
     */
    Object fetchLevels(LevelContext context, Continuation<? super List<LevelResponse>> continuation);

    /** Format a level as text. */
    String formatLevel(LevelResponse level, String context, String fallback);
}
