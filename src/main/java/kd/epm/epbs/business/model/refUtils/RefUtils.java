/*
 * Formats reference error text into a builder the caller supplies and keeps.
 */
package kd.epm.epbs.business.model.refUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.epm.epbs.business.model.memberref.RefBean;

/**
 * Reference messages.
 */
public class RefUtils {

    private RefUtils() {
    }

    /**
     * Appends the template filled with the referenced object and the reference type, then the distinct texts
     * of what refers to it, separated by "、" and closed with "。".
     */
    public static void buildErrorMsg(List<RefBean> refs, String template, String refObject, String refType, StringBuilder sb) {
        // The template takes the referenced object first and the reference type second.
        sb.append(String.format(template, refObject, refType));
        // Order is kept and repeats are dropped: messages A, B, A give "A、B"; with no messages,
        // only the template and "。" are appended.
        Set<String> msgs = new LinkedHashSet<>();
        for (RefBean ref : refs) {
            if (ref.getBizMsg() != null) {
                msgs.add(ref.getBizMsg());
            }
        }
        sb.append(String.join("、", msgs)).append("。");
    }
}
