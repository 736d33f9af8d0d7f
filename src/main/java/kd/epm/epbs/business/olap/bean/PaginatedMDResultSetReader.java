/*
 * Reads a paged OLAP query as one stream: each next-style method first drains the current page
 * through the parent reader, then loads the following page and retries once. A page is fetched by
 * advancing currentOffset by pageSize and re-running queryInfo on conn with the session id taken
 * from the previous reader. An empty new page marks the reader exhausted and triggers session
 * cleanup, and close cleans up a session that was left unfinished.
 */
package kd.epm.epbs.business.olap.bean;

import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.ReflectUtils;

/**
 * MDResultSet读取器（支持分页）
 * 
 * <p>透明地处理多页数据读取。</p>
 * 
 */
public class PaginatedMDResultSetReader extends MDResultSetReader {
    private static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, PaginatedMDResultSetReader.class);
    
    private final SQLBuilder sql;
    private final SelectCommandInfo queryInfo;
    private final OlapConnection conn;
    private final int pageSize;
    /**
     * Each load adds pageSize before querying, so with pageSize 1000 the first load asks for
     * offset 1000; offset 0 is never requested by this class.
     */
    private long currentOffset;
    private String sessionId;
    /**
     * Set once a loaded page yields no row or a load fails; after that, the next-style methods
     * stop without loading another page.
     */
    private boolean exhausted = false;
    private boolean firstPage = true;

    public PaginatedMDResultSetReader(SQLBuilder sql, SelectCommandInfo queryInfo, OlapConnection conn, int pageSize) {
        this.sql = sql;
        this.queryInfo = queryInfo;
        this.conn = conn;
        this.pageSize = pageSize;
        this.currentOffset = 0;        // 从第0页开始
    }

    @Override
    public boolean next() {
        // A new page is loaded only when the current one is drained, and only one retry is made,
        // so an empty new page ends the stream.
        if (super.next()) {
            return true;
        }
        if (exhausted) {
            return false;
        }
        if (firstPage) {
            firstPage = false;
        }
        if (!loadNextPage()) {
            return false;
        }
        if (super.next()) {
            return true;
        }
        exhausted = true;
        cleanupSession();
        return false;
    }

    @Override
    public Object[] nextAndReturnArray() {
        Object[] result = super.nextAndReturnArray();
        if (result != null) {
            return result;
        }
        if (exhausted) {
            return null;
        }
        if (firstPage) {
            firstPage = false;
        }
        if (!loadNextPage()) {
            return null;
        }
        result = super.nextAndReturnArray();
        if (result == null) {
            exhausted = true;
            cleanupSession();
        }
        return result;
    }

    @Override
    public Row nextAndReturn() {
        Row result = super.nextAndReturn();
        if (result != null) {
            return result;
        }
        if (exhausted) {
            return null;
        }
        if (firstPage) {
            firstPage = false;
        }
        if (!loadNextPage()) {
            return null;
        }
        result = super.nextAndReturn();
        if (result == null) {
            exhausted = true;
            cleanupSession();
        }
        return result;
    }

    /**
     * 加载下一页数据
     */
    private boolean loadNextPage() {
        // 关闭当前reader
        if (cs != null && cs.getOlapDataReader() != null) {
            cs.getOlapDataReader().close();
        }

        // The offset advances before the query, so after a failure it already names the page that
        // failed, as the log line and exception show.
        currentOffset += pageSize;

        try {
            // 设置分页参数
            OlapServiceHelper.setPaginationOffsetWithCleanupIfEmpty(queryInfo, currentOffset, sessionId);

            // 执行查询
            OlapCommand cmd = new OlapCommand(conn, queryInfo);
            OlapDataReader newReader = cmd.executeReader(StringMetadataBuilder.INSTANCE);

            // 更新session ID
            this.sessionId = OlapServiceHelper.extractSessionIdFromReader(newReader);

            // Each page gets the includeNull and lazy-filter settings from sql, so rows are
            // filtered the same way on every page.
            CellSetResultSet newSet = new CellSetResultSet(sql.getCubecatalog(), newReader, queryInfo, conn);
            newSet.setIncludeNull(sql.isIncludeNull());
            newSet.setRowLazyFilter(sql.getRowLazyFiler());
            newSet.setLazyFilters(sql.getLazyFilter());
            this.cs = newSet;
            return true;

        } catch (Exception e) {
            logger.warn("Failed to load next page at offset " + currentOffset + ": " + e.getMessage());
            // A failed load ends the reading and the error is passed on to the caller.
            exhausted = true;
            throw new IllegalStateException("Failed to load next page at offset " + currentOffset, e);
        }
    }

    /**
     * 清理会话
     * 
     * <p>读取完毕且policy为CLEANUP_IF_EMPTY时不做显式清理，其余情况发送清理请求。</p>
     */
    private void cleanupSession() {
        if (sessionId == null) {
            return;
        }
        
        try {
            // 检查policy，读取完毕且CLEANUP_IF_EMPTY时直接返回
            try {
                // The policy is read by reflection and any failure to read it is ignored, so
                // cleanup goes ahead.
                Object policy = ReflectUtils.invokeMethod(queryInfo, 
                        "getSessionCleanupPolicy");
                if (exhausted && policy != null && "CLEANUP_IF_EMPTY".equals(policy.toString())) {
                    return;
                }
            } catch (Exception e) {
                // 获取policy失败，继续执行清理
            }
            
            // 设置cleanup=true的请求（使用最后的页码）
            OlapServiceHelper.setPaginationCleanup(queryInfo, currentOffset, sessionId);
            // The cleanup reply is not read and its reader is closed at once; errors are only
            // logged, so next and close do not fail because of cleanup.
            OlapCommand cmd = new OlapCommand(conn, queryInfo);
            OlapDataReader cleanupReader = cmd.executeReader(StringMetadataBuilder.INSTANCE);
            cleanupReader.close();
        } catch (Exception e) {
            logger.warn("Failed to cleanup pagination session: " + e.getMessage());
        }
    }

    /**
     * 设置初始会话ID
     */
    public void setInitialSessionId(String sessionId) {
        // Used by the first page load; each load then replaces it with the id taken from the new
        // reader.
        this.sessionId = sessionId;
    }
    
    @Override
    public void close() {
        // 确保session被清理
        if (!exhausted && sessionId != null) {
            // An exhausted reader already ran cleanupSession when it ended, so close only cleans
            // up sessions left part-way through.
            cleanupSession();
        }
        super.close();
    }
}
