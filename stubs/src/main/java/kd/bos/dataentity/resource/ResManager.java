// Stand-in for the host's resource manager: returns the given text; formats it when arguments are given.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    /**
     * resourceId and systemType are ignored; the platform looks up translations by them.
     */
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (description == null || args == null || args.length == 0) {
            return description;
        }
        return String.format(description, args);
    }

    public static LocaleString getLocaleString(String description, String resourceId, String systemType) {
        return new LocaleString(description);
    }
}
