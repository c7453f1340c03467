package g5;

/**
 * Stand-in for Fast Android Networking's request priority (the library is not served).
 */
public enum e_2 {
    /**
     * Only two values here; the library's priority also has MEDIUM and IMMEDIATE.
     */
    LOW, HIGH
}
