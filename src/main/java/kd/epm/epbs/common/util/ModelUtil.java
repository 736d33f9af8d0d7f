/*
 * Picks the app models whose app type is among the given ones.
 */
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.epm.epbs.common.enums.AppModelEnum;
import kd.epm.epbs.common.enums.AppTypeEnum;

/** App-level model lookups. */
public class ModelUtil {

    /** The app models of the given apps, in {@link AppModelEnum} order; all of them for null. */
    public static List<AppModelEnum> getAppModelByEnum(List<AppTypeEnum> appTypes) {
        if (appTypes == null) {
            return new ArrayList<>(Arrays.asList(AppModelEnum.values()));
        }
        List<AppModelEnum> list = new ArrayList<>();
        // Walking the enum rather than the input keeps enum order and yields each model once, even
        // when a type repeats; an empty list gives an empty result.
        for (AppModelEnum appModel : AppModelEnum.values()) {
            if (appTypes.contains(appModel.getAppType())) {
                list.add(appModel);
            }
        }
        return list;
    }
}
