// Stand-in for the host's ORM collection helpers: the same helpers as kd.bos.util.CollectionUtils.
package kd.bos.orm.util;

public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
