/*
 * Looks up permission item names through a method found by reflection, falling back to the item
 * id, and reads the Galaxy system flag from a JVM system property.
 */
package kd.epm.epbs.business.permission.funcPerm;

import java.lang.reflect.Method;

public class PermItemHelper {
    private static Method method = null;
    static {
        // Looked up once at class load; any failure leaves method null.
        try {
            method = kd.bos.permission.cache.helper.PermItemHelper.class.getMethod("getPermItemNameById",String.class);
        } catch (Exception e) {
        }
    }

    public static boolean isGalaxySystem() {
        String isGalaxySystem = System.getProperty("isGalaxySystem");
        if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the id unchanged when the method is unavailable or the call throws.
     */
    public static String getPermItemNameById(String permItemId) {
        if (method == null) return permItemId;
        try {
          return   (String)method.invoke(null,permItemId);
        } catch (Exception e) {
            return permItemId;
        }

    }
}
