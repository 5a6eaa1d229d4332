/*
 * Stand-in for the Android support library's Pair (Google's repository is not reachable here):
 * two values held together.
 */
package android.support.v4.util;

/**
 * Equality is identity here; the library's Pair compares first and second.
 */
public class Pair<F, S> {

    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> create(A a, B b) {
        return new Pair<>(a, b);
    }
}
