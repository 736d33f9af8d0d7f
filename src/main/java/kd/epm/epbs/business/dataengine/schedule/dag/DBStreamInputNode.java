/*
 * Builds an AlgoX input that reads one table on a database route, either as a single bounded query
 * or as a paged stream. The owner calls buildRowMeta first, which gives a one-column placeholder
 * layout. It then calls buildFieldInfoMap, which checks the table and loads its column metadata.
 * Only after that does it call buildAlgoInput, which depends on that metadata. buildAlgoInput
 * fills in defaults for the select list, ordering, page size, row limit and page count, and writes
 * them back into the fields, so later calls reuse them.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.dataengine.computing.inputs.DBStreamInput;
import kd.epm.epbs.common.util.epdm.EtlUtil;

/**
 * 从某数据库的某数据表流式读取数据源类似输入算子。
 *
 */
public class DBStreamInputNode extends InputNode{
    private static final Log log = LogFactory.getLog(DBStreamInputNode.class);
    /**
     * 查询条件。
     */
    private String condition;
    /**
     * 条件参数占位符对应的参数值。
     */
    private Object[] params;
    /**
     * 数据库表名称
     */
    private String table;
    /**
     * 查询字段，默认为所有
     */
    private String selects = null;
    /**
     * 排序字段，默认使用主键，无主键时使用fid字段
     */
    private String order;
    /**
     * 每页数量。
     */
    private int batchSize;
    /**
     * 分库标识。
     */
    private String route;
    /**
     * 读取页数，默认为总行数除以每页数量
     */
    private int totalPage;
    /**
     * 总共前多少行
     */
    private int top;

    /**
     * Column metadata keyed by lower-cased field name. buildFieldInfoMap fills it, and it is null
     * until then.
     */
    private Map<String, FieldInfo> fieldInfoMap;
    private DBRoute dbRoute;
    /**
     * columnNames and primaryKeys come from the table metadata. columnNames gives the default
     * select list, and the first primary key gives the default ordering.
     */
    private List<String> columnNames;
    private List<String> primaryKeys;

    @Override
    public Input buildAlgoInput() {
        // A page size below 1 becomes 10000, and a row limit below 1 becomes Integer.MAX_VALUE, so
        // there is in effect no limit.
        if(batchSize < 1){
            batchSize = 10000;
        }
        if(top < 1){
            top = Integer.MAX_VALUE;
        }

        boolean dispack = false;
        // With no explicit select list, every table column is selected, lower-cased and
        // comma-joined; for example, columns FID and FNAME give "fid,fname".
        if (StringUtils.isEmpty(selects)) {
            for(String col : columnNames){
                if(StringUtils.isEmpty(selects)){
                    selects = col.toLowerCase(Locale.ROOT);
                }else{
                    selects += "," + col.toLowerCase(Locale.ROOT);
                }
            }
        }
        // When column metadata exists, every selected name must match a column ignoring case, or a
        // KDBizException names the missing field. The real row layout then replaces the DB_ROW
        // placeholder, typed from each column's JDBC type, and the single-query path is chosen.
        // The paged path is reached only when no field info was found for the table.
        if (!fieldInfoMap.isEmpty()) {
            String[] selectFields = selects.split(",");
            List<Field> fields = new ArrayList<>(selectFields.length);
            for(String f : selectFields){
                f = f.trim();
                String dim = f.toLowerCase(Locale.ROOT);
                if(fieldInfoMap.containsKey(dim)){
                    FieldInfo fieldInfo = fieldInfoMap.get(dim);
                    fields.add(new Field(f, DataType.fromSqlType(fieldInfo.getJDBCDataType())));
                }else{
                    throw new KDBizException(String.format(ResManager.loadKDString("查询字段%1$s在数据表%2$s中不存在。","DBStreamInputNode_3",
                            "epm-epml-business", new Object[0]), f, table));
                }
            }
            rowMeta = new RowMeta(fields.toArray(new Field[0]));
            dispack = true;
        }

        // The default ordering is the first primary key ascending, or fid ascending when the table
        // has no primary key.
        if(StringUtils.isEmpty(order)) {
            if (null != primaryKeys && !primaryKeys.isEmpty()) {
                order = primaryKeys.get(0) + " asc ";
            } else {
                order = "fid asc ";
            }
        }

        int realTop = top;
        // Without a page count, the count is derived from the limit: top 25000 with batchSize
        // 10000 gives ceil(2.5) = 3 pages. With a page count, the limit becomes batchSize ×
        // totalPage; for example, 5 pages of 10000 give 50000 rows.
        if(totalPage<1) {
            totalPage = (int) Math.ceil((double)top / batchSize);
        }else{
            realTop = batchSize * totalPage;
        }
        if(dispack){
            String sql;
            // A condition that already begins with WHERE, ignoring case and surrounding spaces, is
            // appended as written; otherwise " where " is inserted first. "top n,0" uses the same
            // limit,offset form as the paged query, so it asks for n rows starting at offset 0.
            if(condition.trim().toUpperCase(Locale.ROOT).startsWith("WHERE")) {
                sql = "select top " + realTop + ",0 " + selects + " from " + table + " " + condition + " order by " + order;
            }else{
                sql = "select top " + realTop + ",0 " + selects + " from " + table + " where " + condition + " order by " + order;
            }
            log.info("AlgoX_Debug:" + sql + "\r\n" + JSON.toJSONStringWithDateFormat(params, "yyyy-MM-dd HH:mm:ss.SSS"));
            // The first value EtlUtil.hash returns for the SQL text is passed as the DbInput's
            // first argument.
            String []hash = EtlUtil.hash(new String[]{sql});
            return new DbInput(hash[0], route, sql, params, rowMeta);
        }

        String sql;
        if(condition.trim().toUpperCase(Locale.ROOT).startsWith("WHERE")) {
            // ${limit} and ${offset} stay as placeholders. DBStreamInput receives the page count
            // and batch size and uses them to read the table page by page.
            sql = "select top ${limit},${offset} " + selects + " from " + table + " " + condition + " order by " + order;
        }else{
            sql = "select top ${limit},${offset} " + selects + " from " + table + " where " + condition + " order by " + order;
        }
        return new DBStreamInput(route, sql, params, totalPage, batchSize, rowMeta);
    }

    public void buildFieldInfoMap(){
        // Throws KDBizException when the table does not exist on the route, before any metadata is
        // read.
        dbRoute = new DBRoute(route);
        if(!DB.exitsTable(dbRoute, table)){
            throw new KDBizException(String.format(ResManager.loadKDString("数据表%1$s在指定的分库%2$s中不存在。","DBStreamInputNode_2",
                    "epm-epml-business", new Object[0]), table, route));
        }

        List<FieldInfo> infoList = DB.getFieldInfo(dbRoute, table);
        fieldInfoMap = new HashMap<>(infoList.size());
        if(!infoList.isEmpty()){
            infoList.forEach(f->{
                // Field names are lower-cased so that buildAlgoInput can match select names
                // regardless of case.
                fieldInfoMap.put(f.getFieldName().toLowerCase(Locale.ROOT),f);
            });
        }
        columnNames = DB.getColumnNames(dbRoute, table);
        primaryKeys = DB.getPrimaryKeys(dbRoute, table);
    }

    public RowMeta buildRowMeta(){
        // Placeholder layout with one string column, DB_ROW. buildAlgoInput replaces it when
        // column metadata is available.
        Field []fields = new Field[1];
        fields[0] = new Field("DB_ROW", DataType.StringType);
        rowMeta = new RowMeta(fields);
        return rowMeta;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Object[] getParams() {
        return params;
    }

    public void setParams(Object[] params) {
        this.params = params;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getSelects() {
        return selects;
    }

    public void setSelects(String selects) {
        this.selects = selects;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }
}
