// Stand-in for the host's dataset engine error.
package kd.bos.algo;

import kd.bos.exception.KDException;

public class AlgoException extends KDException {

    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }

    public static AlgoException create(String format, Object... args) {
        return new AlgoException(args == null || args.length == 0 ? format : String.format(format, args));
    }
}
