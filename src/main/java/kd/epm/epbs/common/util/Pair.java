package kd.epm.epbs.common.util;

import java.io.Serializable;
import java.util.Objects;

/**
 * An immutable key and value.
 */
public class Pair<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final K p1;
    public final V p2;

    public Pair(K key, V value) {
        this.p1 = key;
        this.p2 = value;
    }

    public static <K, V> Pair<K, V> onePair(K key, V value) {
        return new Pair<>(key, value);
    }

    public K getKey() {
        return p1;
    }

    public V getValue() {
        return p2;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        return Objects.equals(p1, other.p1) && Objects.equals(p2, other.p2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(p1, p2);
    }

    @Override
    public String toString() {
        return "(" + p1 + ", " + p2 + ")";
    }
}
