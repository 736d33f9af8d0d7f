/*
 * Writes computed rows directly to a database table, splitting them into inserts and updates and
 * flushing each kind in batches of 5000. The constructor maps each output column to its position
 * in the source row, locates the F_SYS_PKV flag and F_KEYS_FIELD key-list columns, and prepares
 * system column values for whichever of those columns the table has. write() routes each row by
 * the flag; insert() and update() fill defaults for nulls, merge the system values and buffer the
 * row maps, flushing through a CUDWrapper whose data source getWrapper() opens lazily. open() must
 * run first because it creates both buffers, and close() flushes what remains.
 */
package kd.epm.epbs.business.dataengine.computing.outputs;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CustomizedOutput;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.CUDWrapper;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.enums.ErTableColEnum;

public class DataModelDbOutput implements CustomizedOutput {

    private static final long serialVersionUID = 1553432676443L;

    private final RowMeta rowMeta;
    private final String table;
    /**
     * Row maps waiting to be inserted, each keyed by output column name.
     */
    private ArrayList<Map<String, Object>> batchInsertData = null;
    /**
     * Rows waiting to be updated, grouped by the key name that is passed to updateBatch for the
     * group.
     */
    private Map<String, ArrayList<Map<String, Object>>> batchUpdateData = null;

    /**
     * A single threshold applies to both buffers, but each buffer is counted separately.
     */
    private static final int batchSize = 5000;
    /**
     * Count of rows buffered since the last insert flush; assignId also uses it as the number of
     * IDs to generate.
     */
    private int insertCount = 0;
    /**
     * Counts update rows across all key groups, so a flush sends every group together.
     */
    private int updateCount = 0;
    private CUDWrapper wrapper;
    /**
     * Set only inside getWrapper(), so any call that passes ds must come after getWrapper().
     */
    private AbsDataSource ds;
    private final DynamicObjectCollection fields;
    private final String dbRoute;
    private final String batchNo;
    private final String task;
    private static final String ID = "fid";
    /**
     * True when the field list contains fid; only then does assignId generate IDs.
     */
    private boolean hasId = false;
    private final RowMeta srcRowMeta;
    private final int isNewIdx;
    private final int keysIdx;
    private final Map<String,Object> sysRow;
    /**
     * For each output column, its index in the source row, or a negative value when the source
     * lacks that alias; for example, an output alias found at source position 3 maps to 3.
     */
    private final int[] mapping;


    public DataModelDbOutput(RowMeta rowMeta, String table, String dbRoute, DynamicObjectCollection fields, String batchNo, String task, List<String> columns, String sourcetype, long userId, RowMeta srcRowMeta) {
        this.rowMeta = rowMeta;
        this.table = table;
        this.dbRoute = dbRoute;
        this.fields = fields;
        this.batchNo = batchNo;
        // A null task becomes a single space, so the collect-task column never receives null.
        this.task = task == null ? " " : task;
        this.srcRowMeta = srcRowMeta;
        for (DynamicObject dy : fields) {
            if (ID.equalsIgnoreCase(dy.getString("field"))) {
                hasId = true;
                break;
            }
        }
        mapping = new int[rowMeta.getFieldCount()];
        for(int i = 0 ;i < rowMeta.getFieldCount(); i++){
            mapping[i] = srcRowMeta.getFieldIndex(rowMeta.getFieldAlias(i),false);
        }
        // When the source has no F_SYS_PKV column, this index is negative and every row is
        // inserted.
        isNewIdx = srcRowMeta.getFieldIndex("F_SYS_PKV",false);
        keysIdx = srcRowMeta.getFieldIndex("F_KEYS_FIELD",false);
        sysRow = new HashMap<>(8);

        // Each system value is added only if the table's column list contains it. The timestamps
        // are captured once at construction, so all rows from this output share them.
        if(columns.contains(ErTableColEnum.CREATETIME.getCode())) sysRow.put(ErTableColEnum.CREATETIME.getCode(), new Date());
        if(columns.contains(ErTableColEnum.MODIFYTIME.getCode())) sysRow.put(ErTableColEnum.MODIFYTIME.getCode(),new Date());
        if(columns.contains(ErTableColEnum.CREATOR.getCode())) sysRow.put(ErTableColEnum.CREATOR.getCode(),userId);
        if(columns.contains(ErTableColEnum.MODIFIER.getCode())) sysRow.put(ErTableColEnum.MODIFIER.getCode(),userId);
        if(columns.contains(ErTableColEnum.SOURCETYPE.getCode())) sysRow.put(ErTableColEnum.SOURCETYPE.getCode(),sourcetype);
        if(columns.contains(ErTableColEnum.BATCHNO.getCode())) sysRow.put(ErTableColEnum.BATCHNO.getCode(),batchNo);
        if(columns.contains(ErTableColEnum.COLLECTTASK.getCode())) sysRow.put(ErTableColEnum.COLLECTTASK.getCode(),this.task);
        if(columns.contains(ErTableColEnum.COLLECTTIME.getCode())) sysRow.put(ErTableColEnum.COLLECTTIME.getCode(),new Date());
    }


    public void open() {
        this.batchInsertData = new ArrayList<>(32);
        this.batchUpdateData = new HashMap<>(4);
    }

    public void write(Object[] objects) {
        if (null == objects || objects.length < 1) {
            return;
        }
        //构建插入或更新row
        if(isNewIdx >= 0){
            // A null value or "Y" means insert and "N" means update by fid. Any other value is
            // taken as the key column name; for example, "fnumber" groups the row under "fnumber".
            // The comparisons ignore case.
            String sysPKV = null == objects[isNewIdx] ? "Y" : objects[isNewIdx].toString();
            if("Y".equalsIgnoreCase(sysPKV)){
                insert(objects);
            }else if ("N".equalsIgnoreCase(sysPKV)){
                update(objects,ID);
            } else {
                update(objects,sysPKV);
            }
        }else{
            insert(objects);
        }
    }

    public void close() {
        // Inserts are flushed before updates, and IDs are assigned just before the create call.
        if (insertCount > 0) {
            assignId();
            // The target getWrapper() is evaluated before its arguments, so ds is already
            // initialized when it is passed.
            this.getWrapper().create(ds, table, fields, batchInsertData);
            batchInsertData.clear();
            insertCount = 0;
        }
        if(updateCount > 0){
            // Each key group is sent as its own updateBatch call.
            batchUpdateData.forEach((pk,rows) -> this.getWrapper().updateBatch(pk,ds,table,rows));
            batchUpdateData.clear();
            updateCount = 0;
        }
    }

    @Override
    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    public boolean isSingleParallel() {
        return true;
    }

    protected CUDWrapper getWrapper() {
        if (null == wrapper) {
            ds = EpbsDataSourceFactory.getDataSource(dbRoute,true);
            wrapper = CUDWrapper.factory(ds);
        }
        return wrapper;
    }

    public String getBatchNo() {
        return batchNo;
    }

    /**
     * The flag, key-list and fid columns are left out; fid is filled later by assignId when the
     * table has one.
     */
    private void insert(Object[] objects){
        insertCount++;
        Map<String,Object> row = new HashMap<>(this.rowMeta.getFieldCount());
        for(int i=0; i<this.rowMeta.getFieldCount(); i++){
            Field field = rowMeta.getField(i);
            if("F_SYS_PKV".equals(field.getName())
                    || "F_KEYS_FIELD".equals(field.getName())
                    || ID.equalsIgnoreCase(field.getName())) continue;
            int idx = mapping[i];
            Object val = null;
            // A missing or out-of-range source index yields null, which then gets a default value.
            if(idx >= 0 && idx < objects.length){
                val = objects[idx];
            }
            // 空值按数据类型序号填默认值
            if(null == val){
                // A null value gets a blank or zero chosen by the data type's ordinal; ordinals
                // not listed in the switch stay null.
                switch (field.getDataType().ordinal) {
                    case 1: val = " ";break;
                    case 2: val = 0;break;
                    case 3: val = 0L;break;
                    case 4: val = Double.parseDouble("0.0");break;
                    case 5:
                    case 200: val = BigDecimal.ZERO;break;
                    default: break;
                }
            }
            row.put(field.getName(),val);
        }
        // System values overwrite any same-named values that came from the source row.
        if(!sysRow.isEmpty()) row.putAll(sysRow);
        batchInsertData.add(row);
        // When the batch reaches 5000 rows, it is flushed and both the count and the buffer are
        // reset together, so insertCount always equals the buffer size.
        if(insertCount >= batchSize){
            assignId();
            this.getWrapper().create(ds, table, fields, batchInsertData);
            insertCount = 0;
            batchInsertData.clear();
        }
    }

    private void update(Object[] objects,String pkName){
        updateCount++;
        Map<String,Object> row = new HashMap<>(this.rowMeta.getFieldCount());
        Set<String> keySet = new HashSet<>(8);
        // Column names listed comma-separated in F_KEYS_FIELD are left out of the row map; the
        // split does not trim, so "a, b" yields "a" and " b".
        if(keysIdx >= 0){
            String keys = objects[keysIdx] == null ? null : objects[keysIdx].toString();
            if(null != keys && !keys.isEmpty()){
                keySet.addAll(Arrays.asList(keys.split(",")));
            }
        }
        // Unlike insert(), this loop keeps the fid column, and it applies the same null defaults.
        for(int i=0; i<this.rowMeta.getFieldCount(); i++) {
            Field field = rowMeta.getField(i);
            if ("F_SYS_PKV".equals(field.getName())
                    || "F_KEYS_FIELD".equals(field.getName())
                    || keySet.contains(field.getName())
            ) continue;
            int idx = mapping[i];
            Object val = null;
            if (idx >= 0 && idx < objects.length) {
                val = objects[idx];
            }
            if (null == val) {
                switch (field.getDataType().ordinal) {
                    case 1:
                        val = " ";
                        break;
                    case 2:
                        val = 0;
                        break;
                    case 3:
                        val = 0L;
                        break;
                    case 4:
                        val = Double.parseDouble("0.0");
                        break;
                    case 5:
                    case 200:
                        val = BigDecimal.ZERO;
                        break;
                    default:
                        break;
                }
            }
            row.put(field.getName(), val);
        }
        if(!batchUpdateData.containsKey(pkName)) batchUpdateData.put(pkName,new ArrayList<>(32));
        if(!sysRow.isEmpty()){
            sysRow.forEach((k,v) -> {
                // Creator and create time are not put into update rows, while the other prepared
                // system values are.
                if(!ErTableColEnum.CREATOR.getCode().equals(k) && !ErTableColEnum.CREATETIME.getCode().equals(k)){
                    row.put(k,v);
                }
            });
        }
        batchUpdateData.get(pkName).add(row);
        // Reaching 5000 update rows flushes every key group, not only the current one.
        if(updateCount >= batchSize){
            batchUpdateData.forEach((pk,rows) -> this.getWrapper().updateBatch(pk,ds,table,rows));
            updateCount = 0;
            batchUpdateData.clear();
        }
    }

    /**
     * Generates exactly insertCount IDs, sorts them ascending and hands them out in buffer order
     * to rows without fid. For example, three buffered rows receive the three IDs in increasing
     * order.
     */
    private void assignId() {
        if (hasId) {
            int k = 0;
            final long[] longIds = IDService.get().genLongIds(insertCount);
            Arrays.sort(longIds);
            for (Map<String, Object> r : batchInsertData) {
                if (!r.containsKey(ID) || null == r.get(ID)) {
                    r.put(ID, longIds[k++]);
                }
            }
        }
    }

}
