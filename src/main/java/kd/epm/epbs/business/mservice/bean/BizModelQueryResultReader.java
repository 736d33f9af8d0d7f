/*
 * Bundles the outcome of a business-model query with the resources that must be released
 * afterwards. The constructors hold either an OLAP connection with its multidimensional reader or
 * a single DataSet, never both. A row total, an optional PagerDataSet and the filters used are
 * attached later through setters. close() must be called once the result is consumed, to free
 * whatever is held.
 */
package kd.epm.epbs.business.mservice.bean;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.mservice.PagerDataSet;
import kd.epm.epbs.business.olap.bean.MDResultSetReader;

public class BizModelQueryResultReader {

    private static final Log log = LogFactory.getLog(BizModelQueryResultReader.class);

    private final OlapConnection conn;
    private final MDResultSetReader reader;
    private final DataSet dataSet;
    private int total;
    private PagerDataSet pagerDataSet = null;
    private List<QFilter> filters;

    /**
     * Reader-based result; dataSet stays null, so close() skips it.
     */
    public BizModelQueryResultReader(OlapConnection conn, MDResultSetReader reader) {
        this.conn = conn;
        this.reader = reader;
        this.dataSet = null;
    }

    public BizModelQueryResultReader(DataSet dataSet) {
        this.dataSet = dataSet;
        this.conn = null;
        this.reader = null;
    }

    public MDResultSetReader getReader() {
        return reader;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public PagerDataSet getPagerDataSet() {
        return pagerDataSet;
    }

    public void setPagerDataSet(PagerDataSet pagerDataSet) {
        this.pagerDataSet = pagerDataSet;
    }

    /**
     * Releases the reader before the connection, then the DataSet, then the pager dumps. Failures
     * from the reader, the connection and each dump step are logged and swallowed so later steps
     * still run. An exception from dataSet.close() is not caught and would skip the pager cleanup.
     */
    public void close() {
        if (null != reader) {
            try {
                reader.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        if (null != conn) {
            try {
                conn.close();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
        if (null != dataSet) {
            dataSet.close();
        }
        if (null != pagerDataSet) {
            try {
                pagerDataSet.closeAllDump();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
            // Deletion has its own try block, so a failed closeAllDump still lets the dumps be
            // deleted.
            try {
                pagerDataSet.deleteAllDump();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }
}
