package j5;

/**
 * Stand-in for Fast Android Networking's string answer listener (the library is not served).
 */
public interface p_2 {
    void a(i5.a_2 error);

    void b(String response);
}
