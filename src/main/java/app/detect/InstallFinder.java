package app.detect;

import com.altatix.projectmodel.machine.Install;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Finds the installs of one runtime on this machine.
 */
public interface InstallFinder {

    /** The kind of install this finder finds. */
    String getKind();

    /**
     * A suspending call; it yields the install list or a suspension marker.
     */
    Object findInstalls(ProbeContext context, Continuation<? super List<Install>> continuation);
}
