/*
 * Writes business trace lines at info level to one shared log.
 */
package kd.epm.epbs.common.log;

import java.util.function.Supplier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Business trace lines of the module; the text is built when the line is written.
 */
public class EpbsBizLogUtils {

    private static final Log LOG = LogFactory.getLog(EpbsBizLogUtils.class);

    private EpbsBizLogUtils() {
    }

    /**
     * The supplier is called once on every call, and its text goes to the info level.
     */
    public static void log(Supplier<String> message) {
        LOG.info(message.get());
    }
}
