package app.detect;

/**
 * Holds a piece of text and renders as it.
 */
public final class NameHolder<T> {
    private String text;

    /**
     * Renders exactly the held text, with no prefix, quoting or substitution.
     */
    @Override
    public String toString() {
        return text;
    }
}
