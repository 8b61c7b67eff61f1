package app.detect;

import com.altatix.projectmodel.usage.Usage;

import java.util.List;

/**
 * Finds where a project is used, as a list of {@link Usage}s.
 */
public interface UsageFinder {
    /**
     * A plain, non-suspending call returning all usages together.
     */
    List<Usage> findUsages(UsageContext context);
}
