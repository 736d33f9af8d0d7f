/*
 * Hash-map key over a String array. Equality compares the array contents element by element, while
 * the hash is computed once at construction or supplied by the caller. The array is stored without
 * copying, so changing it after construction leaves the cached hash stale.
 */
package kd.epm.epbs.business.mservice.bean.store;

import java.util.Arrays;
import java.util.List;

/**
 * 高性能的String数组Key
 *     - 缓存哈希值避免重复计算
 */
public final class ArrayKey {

    private final String[] data;
    private final int hash;

    public ArrayKey(String[] data) {
        this.data = data;
        this.hash = hashCodeFast(this.data);
    }

    /**
     * A supplied hash must be the same for any two keys with equal contents; otherwise equal keys
     * land in different buckets and lookups miss.
     */
    public ArrayKey(String[] data, int hash) {
        this.data = data;
        this.hash = hash;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ArrayKey)
            && Arrays.equals(data, ((ArrayKey) o).data);
    }

    /**
     * Mixes four elements per step with fixed multipliers, then folds in the remaining zero to
     * three elements with factor 31; a null element counts as 0. For length 6, the first loop
     * handles indexes 0-3 and the tail starts at 6 & ~3 = 4. For length 3, only the tail loop
     * runs. The final xor spreads the high bits into the low bits.
     */
    private int hashCodeFast(String[] a) {
        int h = 0;
        int len = a.length;
        // 手动展开循环，每次处理4个元素
        for (int i = 0; i < len - 3; i += 4) {
            int h0 = a[i] == null ? 0 : a[i].hashCode();
            int h1 = a[i + 1] == null ? 0 : a[i + 1].hashCode();
            int h2 = a[i + 2] == null ? 0 : a[i + 2].hashCode();
            int h3 = a[i + 3] == null ? 0 : a[i + 3].hashCode();
            h = h * (-862048943)
                + h0 * 2130995739
                + h1 * 1821159479
                + h2 * 1530552829
                + h3 * 1333558375;
        }
        // 处理剩余元素
        for (int i = len & ~3; i < len; i++) {
            h = h * 31 + (a[i] == null ? 0 : a[i].hashCode());
        }

        // 高低位混合
        return h ^ (h >>> 16);
    }

    public static ArrayKey from(List<String> list) {
        String[] arr = list.toArray(new String[0]);
        return new ArrayKey(arr);
    }

    public static ArrayKey from(String[] list) {
        return new ArrayKey(list);
    }

    public static ArrayKey from(List<String> list, int hash) {
        String[] arr = list.toArray(new String[0]);
        return new ArrayKey(arr, hash);
    }

    public static ArrayKey from(String[] list, int hash) {
        return new ArrayKey(list, hash);
    }

    public String[] getData(){
        return this.data;
    }
}
