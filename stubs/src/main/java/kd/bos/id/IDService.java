// Stand-in for the host's id service.
package kd.bos.id;

public class IDService {

    private static final IDService INSTANCE = new IDService();

    public static IDService get() {
        return INSTANCE;
    }

    public long[] genLongIds(int count) {
        return ID.genLongIds(count);
    }
}
