package app.detect;

import com.altatix.projectmodel.Decided;

import java.util.List;

/**
 * Finds projects of one kind in a repository.
 * Generic in {@code T}, the project kind detected.
 */
public interface ProjectDetector<T> {

    /** Detect every project of the kind under the given {@code repoRoot}, reading through reader. */
    List<Decided<T>> detect(String repoRoot, FileReader reader);
}
