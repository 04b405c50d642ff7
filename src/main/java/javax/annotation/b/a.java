package javax.annotation.b;

/**
 * Reordering these constants changes their ordinal() values.
 */
public enum a {
    ALWAYS,
    UNKNOWN,
    MAYBE,
    NEVER
}
