package i5;

/**
 * Stand-in for Fast Android Networking's error (the library is not served).
 */
public class a_2 {
    private final String body;
    private final int code;

    public a_2(String body, int code) {
        this.body = body;
        this.code = code;
    }

    /** The error body, or the failure's message. */
    public String c() {
        return body;
    }

    /** The HTTP code, 0 without a response. */
    public int d() {
        return code;
    }
}
