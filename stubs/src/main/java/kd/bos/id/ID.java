// Stand-in for the host's id generator: ids unique across the in-memory store.
package kd.bos.id;

import host.EntityStore;

public class ID {

    public static long genLongId() {
        return EntityStore.get().newId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
