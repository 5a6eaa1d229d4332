/*
 * Stand-in for the Android support library's ArrayMap (Google's repository is not reachable
 * here), the part that AppAuth 0.7.1 calls: a map made with a starting capacity.
 */
package android.support.v4.util;

import java.util.HashMap;

public class ArrayMap<K, V> extends HashMap<K, V> {

    public ArrayMap(int capacity) {
        super(capacity);
    }
}
