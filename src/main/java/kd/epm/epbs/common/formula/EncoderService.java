/*
 * Builds each code from a random UUID with its hyphens removed, placed behind F_. That gives 34
 * characters of letters, digits and the underscore.
 */
package kd.epm.epbs.common.formula;

import java.util.UUID;

/**
 * Gives codes that stand for formula nodes in encoded expression text. Codes are unique across
 * instances and are plain identifiers, so an expression engine reads them as variable names.
 */
public class EncoderService {

    public String getCode() {
        return "F_" + UUID.randomUUID().toString().replace("-", "");
    }
}
