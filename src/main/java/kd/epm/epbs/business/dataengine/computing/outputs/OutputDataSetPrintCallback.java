/*
 * Runs after a job as its callback: when printing is on, it reads each dataset output back from
 * the session and logs every row, and in every case it closes the session. The session is
 * therefore unusable once access returns.
 */
package kd.epm.epbs.business.dataengine.computing.outputs;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Output;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.JobSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.dataengine.computing.OutputCallback;

/**
 * After a job: when print is set, logs the rows of each dataset output (to the given log, or this class's);
 * then closes the session.
 */
public class OutputDataSetPrintCallback implements OutputCallback {

    private final boolean print;
    private final Log log;

    public OutputDataSetPrintCallback(boolean print, Log log) {
        this.print = print;
        // A null log falls back to a logger for this class, so log is never null in access.
        this.log = log == null ? LogFactory.getLog(OutputDataSetPrintCallback.class) : log;
    }

    @Override
    public void access(JobSession session, Map<String, Output> outputs) {
        // The finally closes the session even when reading a dataset or logging fails, and also
        // when print is off.
        try {
            if (print && outputs != null) {
                for (Map.Entry<String, Output> e : outputs.entrySet()) {
                    // Only dataset outputs can be read back by id; other output kinds are skipped
                    // without a log line.
                    if (e.getValue() instanceof DataSetOutput) {
                        // try-with-resources closes each dataset read before the next output is
                        // opened.
                        try (DataSet ds = session.readDataSet(((DataSetOutput) e.getValue()).getId())) {
                            while (ds.hasNext()) {
                                // One log line per row, prefixed with the output's number; every
                                // row is logged, however many there are.
                                log.info("output " + e.getKey() + ": " + ds.next());
                            }
                        }
                    }
                }
            }
        } finally {
            session.close();
        }
    }
}
