package app.detect;

/**
 * Holds a piece of text and renders as it.
 */
public final class NameHolder<T> {
    private final String text;

    public NameHolder(String text) {
        this.text = text;
    }

    /**
     * Renders exactly the held text, with no prefix, quoting or substitution.
     */
    @Override
    public String toString() {
        return text;
    }
}
