/*
 * Joins column-stored tables on equality conditions and writes the matched rows into a new grouped
 * table. The constructor and join register tables by name and collect conditions. output then
 * calls doJoin, which narrows each table to the row positions whose join values occur on both
 * sides of every condition it takes part in, intersecting across those conditions. Starting from
 * the table with the fewest such positions, output walks each position and uses
 * join_TabA_On_TabB_ByIndex to find matching positions in the other table per condition. It
 * intersects those matches and copies the requested columns of each matched pair into a table
 * built by constructOutputTable. All tables and conditions must be registered before output is
 * called.
 */
package kd.epm.epbs.business.relation.storage.join;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.business.relation.storage.ColumnStorageTable;
import kd.epm.epbs.business.relation.storage.IColumnStorage;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.util.Pair;

import org.roaringbitmap.RoaringBitmap;

/**
 * 表关联辅助类
 * 将以列存方式存储的表进行两两JOIN关联
 * 步骤：
 * 1．分别对关联字段轮询关联，找出满足关联条件的所有数据
 * 2. 计算关联条件的交集并获取每个表的数据索引
 * 3. 遍历每一个关联表，把每张表的数据按照索引复制到新表中
 * 4. 最后对新表进行逻辑分组和聚合
 * 注意：
 * 关联必须为两表之间,不支持多表同时关联,需要多次调用
 **/
public class TableJoiner {

    /**
     * Keyed by getTableName(), while conditions and output fields look tables up by
     * TabField.tableAlias, so an alias must equal the registered name. Insertion order keeps the
     * driver table first.
     */
    private LinkedHashMap<String, ColumnStorageTable> joinerTables; // 需要进行关联的表
    /**
     * Conditions from all join calls, appended in call order; doJoin and output both treat them as
     * AND-ed.
     */
    private List<JoinFieldPair> joinContions = new ArrayList<>(8); // 表之间的关联条件，每一个条件包含左右两边的字段

    /**
     * @param driverTable 驱动表
     */
    public TableJoiner(ColumnStorageTable driverTable) {
        joinerTables = new LinkedHashMap<String, ColumnStorageTable>(4);
        joinerTables.put(driverTable.getTableName(), driverTable);
    }


    /**
     * 关联表
     *
     * @param table       被关联表
     * @param joinColumns 关联字段
     */
    public TableJoiner join(ColumnStorageTable table, List<JoinFieldPair> joinColumns) {
        // A second table with the same name would overwrite the first in joinerTables, so
        // duplicates are rejected before anything is added.
        if (joinerTables.containsKey(table.getTableName()))
            throw new KDBizException("table:" + table.getTableName() + " has been joined");

        joinerTables.put(table.getTableName(), table);
        // Conditions are not checked here; doJoin throws later if a condition pairs a table with
        // itself or names a missing column.
        joinContions.addAll(joinColumns);
        return this;
    }

    /**
     * 将表进行JOIN关联，最后输出一张新表
     *
     * @param outputColumns 输出字段,指定关联表哪些字段需要输出
     * @return 输出表
     */
    public ColumnStorageTable output(List<TabField> outputColumns) {
        // A table with no rows cannot contribute any match, so the whole join returns null without
        // building an output table.
        boolean isNodata = joinerTables.values().stream().anyMatch(table -> table.getRowCount() <= 0);
        if (isNodata) {
            return null;
        }

        Map<String, RoaringBitmap> joinResult = doJoin();  // 计算每张表满足关联条件的索引集合
        // doJoin clears its map when any condition has no shared values, and a table named in no
        // condition never gets an entry, so both cases return null. Example: driver A joined with
        // B and C, with conditions only on A and B, gives two entries against three tables.
        if (joinResult.size() != joinerTables.size()) // 关联结果为空或不完整,直接返回
            return null;

        ColumnStorageTable outputTable = constructOutputTable(outputColumns);

        // 查看数据量最少的表记录作为驱动表,轮询该表找对应关联数据,减少循环次数
        Optional<Pair<String, Integer>> minTableRecords = joinResult.entrySet().stream().map(entry -> Pair.onePair(entry.getKey(), entry.getValue().toArray().length))
                .min((p1, p2) -> p1.p2 - p2.p2);

        // Each pair holds a table name and its number of matched positions, and min picks the
        // smallest. For example, A with 3 positions and B with 40 makes A the outer loop, so only
        // 3 rows are probed. get() cannot fail because joinResult has one entry per table, at
        // least the driver.
        RoaringBitmap minTableIndexes = joinResult.get(minTableRecords.get().p1);
        String minRecordTable = minTableRecords.get().p1;

        RoaringBitmap tabBSearchIndexes = new RoaringBitmap();
        RoaringBitmap tempIndexes = null;
        boolean isStartLine = true;
        // Both arrays are refilled for every output row. Their lengths match the group and measure
        // columns that constructOutputTable built by classifying outputColumns in the same order
        // the row loop below walks them.
        Object[] groupColumns = new String[outputTable.getGroupColumns().size()];
        Object[] mearsures = new Object[outputTable.getMeasureColumns().size()];
        // Bitmap positions are treated as one above the row index getValue takes, hence i - 1 and
        // k - 1 when rows are read.
        for (int i : minTableIndexes.toArray()) {
            tabBSearchIndexes.clear();
            isStartLine = true;

            // For each condition, the side belonging to the outer table becomes A, so its value at
            // row i is looked up in the other side's column.
            for (JoinFieldPair joinContion : joinContions) {
                TabField tabAField = joinContion.getLeftColumn(),
                        tabBField;
                if (tabAField.tableAlias.equalsIgnoreCase(minRecordTable)) {
                    tabBField = joinContion.getRightColumn();
                } else {
                    tabAField = joinContion.getRightColumn();
                    tabBField = joinContion.getLeftColumn();
                }

                tempIndexes = join_TabA_On_TabB_ByIndex(
                        joinerTables.get(tabAField.tableAlias),
                        i - 1,
                        joinerTables.get(tabBField.tableAlias),
                        tabAField,
                        tabBField
                );

                // The first condition's matches are copied into the cleared bitmap with or, and
                // later ones are intersected with and. A position k therefore survives only if it
                // matches every condition: {1,2,4} and {2,4,7} leave {2,4}.
                if (isStartLine)
                    tabBSearchIndexes.or(tempIndexes);
                else
                    tabBSearchIndexes.and(tempIndexes);

                isStartLine = false;
            }

            // Each surviving position k yields one output row combining outer row i with row k of
            // the other table; if nothing survives, row i produces no output.
            for (int k : tabBSearchIndexes.toArray()) {
                int groupIdx = 0, measureIdx = 0;
                for (TabField field : outputColumns) {
                    // Columns of the driving table are read at its row i, the others at the matched row k.
                    int row = field.tableAlias.equalsIgnoreCase(minRecordTable) ? i - 1 : k - 1;
                    // The output table's column type picks the slot: measures keep their raw
                    // value, and every other column is stored as its string form.
                    if (MDDimTypeEnum.MEASURE == outputTable.getColumnByName(field.fieldName).getDimTypeEnum()) {

                        mearsures[measureIdx++] = joinerTables.get(
                                field.tableAlias
                        ).getColumnByName(
                                field.fieldName
                        ).getValue(row);

                    } else {
                        groupColumns[groupIdx++] = joinerTables.get(
                                field.tableAlias
                        ).getColumnByName(
                                field.fieldName
                        ).getValue(row).toString();
                    }
                }
                outputTable.addMultiMeasureByRow(groupColumns, mearsures);
            }
        }
        return outputTable;
    }


    /**
     * 先用表A的一个字段搜索出每个索引对应表B的索引，然后取第一个索引对应的真实值,
     * bitmap -> index, 关联结果索引,bitmap 是一个从小到大的有序结构
     * index -> value 真实值
     * a join b b.ind = a[1]=7.77 ==> b.idx {1,2,4,6}
     * a join b b.ind = a[2]=8.88 ==> b.idx {2,3,5,8}
     * {1,2,4,6} ∩ {2,3,5,8} = {2}
     *
     * @param tabA         驱动表
     * @param tabARowIndex 驱动表中被取值的行索引
     * @param tabB         被关联表
     * @param tabAField    驱动表的关联字段,其取值用于到被关联表中查询记录集
     * @param tabBField    被关联表中用来对比的字段
     */
    protected RoaringBitmap join_TabA_On_TabB_ByIndex(ColumnStorageTable tabA, int tabARowIndex, ColumnStorageTable tabB,
                                                      TabField tabAField, TabField tabBField) {

        IColumnStorage<?> tabAColumn = tabA.getColumnByName(tabAField.fieldName);
        // Reads the single join value at the given row of A; search then returns the positions in
        // B's column holding an equal value.
        Object val = tabAColumn.getValue(tabARowIndex);
        IColumnStorage<?> tabBColumn = tabB.getColumnByName(tabBField.fieldName);

        return search(tabBColumn, val);
    }


    /**
     * 每个表取出满足关联条件的索引,关联条件间是AND的关系
     * 每次关联的两个表满足条件的索引都需要与已有结果取交集,如果任一关联无交集,则直接返回空结果
     */
    protected Map<String, RoaringBitmap> doJoin() {
        Map<String, RoaringBitmap> joinResult = new HashMap<>(joinerTables.size());
        for (JoinFieldPair contion : joinContions) {
            TabField leftField = contion.getLeftColumn(),
                    rightField = contion.getRightColumn();
            // A condition within one table would make both compute calls below update the same
            // entry, so it is rejected.
            if (leftField.tableAlias.equals(rightField.tableAlias))
                throw new KDBizException("left and right table alias must be different");

            IColumnStorage<?> leftColumn = joinerTables.get(leftField.tableAlias).getColumnByName(leftField.fieldName);
            if (leftColumn == null) {
                throw new KDBizException(String.format("not found column %s on table %s", leftField.fieldName, leftField.tableAlias));
            }

            IColumnStorage<?> rightColumn = joinerTables.get(rightField.tableAlias).getColumnByName(rightField.fieldName);
            if (rightColumn == null) {
                throw new KDBizException(String.format("not found column %s on table %s", rightField.fieldName, rightField.tableAlias));
            }

            Set<?> leftColumnValues = leftColumn.getDistinctData();
            Set<?> rightColumnValues = rightColumn.getDistinctData();

            // After this the left set holds only the values present in both columns, and it alone
            // drives the position lookups below.
            leftColumnValues.retainAll(rightColumnValues);

            if (leftColumnValues.isEmpty()) {
                joinResult.clear();
                return joinResult;  // 左右字段的数据无交集,不进行后续关联
            }

            // 因为要满足关联,所以计算字段a.x=b.x的值两者都有交集
            // 对交集值再进行查询，两边满足条件的索引也取交集
            // 例如： [a,b,c] ,[b,c,d]  ==> a.x = b.x ==> [b,c] ==> {a:[2],b:[1,3]} join {b:[2],c:[1,4]} ==> {b:[2,3],c:[1,4]}
            RoaringBitmap leftBitmap = collectJoinResultIndex(leftColumn, leftColumnValues);
            // Both sides are searched with the same shared values, so each bitmap holds only
            // positions whose value also occurs on the other side.
            RoaringBitmap rightBitmap = collectJoinResultIndex(rightColumn, leftColumnValues);

            // A table already narrowed by an earlier condition is intersected in place; the first
            // time, the new bitmap itself is stored and later conditions modify it. Example: A
            // gets {1,2,4} from A.x=B.x and {2,4,5} from A.y=C.y, leaving {2,4}.
            RoaringBitmap leftMergedBitmap = joinResult.compute(leftField.tableAlias, (k, v) -> {
                if (v == null) {
                    return leftBitmap;
                } else {
                    v.and(leftBitmap);
                    return v;
                }
            });

            RoaringBitmap rightMergedBitmap = joinResult.compute(rightField.tableAlias, (k, v) -> {
                if (v == null) {
                    return rightBitmap;
                } else {
                    v.and(rightBitmap);
                    return v;
                }
            });


            // Shared values can still leave an empty intersection with positions kept from an
            // earlier condition. No row can then satisfy all conditions, so an empty map is
            // returned.
            if (leftMergedBitmap.isEmpty() || rightMergedBitmap.isEmpty()) {
                joinResult.clear();
                return joinResult; // 如果关联结果与已有结果无交集，则直接返回无交集结果
            }
        }
        return joinResult;
    }

    /**
     * 每张表针对关联值去查找所有满足记录的索引
     *
     * @param column    被查找的列
     * @param joinValue 关联值
     * @return 符合条件的索引记录
     */
    protected RoaringBitmap collectJoinResultIndex(IColumnStorage<?> column, Set<?> joinValue) {
        RoaringBitmap joinResult = new RoaringBitmap();
        for (Object value : joinValue) {
            RoaringBitmap bitmap = search(column, value);
            // Positions for each value are unioned; a null search result is skipped, so an absent
            // value adds nothing.
            if (bitmap != null)
                joinResult.or(bitmap);
        }

        return joinResult;
    }

    protected <T> RoaringBitmap search(IColumnStorage<T> column, Object value) {
        // The value is cast to the column's type without a check; whether it matches is left to
        // the column's searchOf.
        return column.searchOf((T) value);
    }

    /**
     * 构造一个新的表
     *
     * @param outputColumns 输出字段列表
     * @return 新的表
     */
    protected ColumnStorageTable constructOutputTable(List<TabField> outputColumns) {
        ColumnStorageTable outputTable = new ColumnStorageTable();
        for (TabField tabField : outputColumns) {
            ColumnStorageTable table = joinerTables.get(tabField.tableAlias);

            // Every output field must name a registered table and an existing column, otherwise an
            // exception is thrown before any row is copied.
            if (table == null) {
                throw new KDBizException("not found table:" + tabField.tableAlias);
            }
            IColumnStorage<?> column = table.getColumnByName(tabField.fieldName);

            if (column == null) {
                throw new KDBizException(String.format("not found column %s on table %s", tabField.fieldName, tabField.tableAlias));
            }

            // cloneSelf gives the output its own column of the same kind. The dim type places it
            // among measures or group columns in outputColumns order, the order output relies on
            // when filling its arrays.
            if (MDDimTypeEnum.MEASURE == column.getDimTypeEnum()) {
                outputTable.addMeasureColumn(column.cloneSelf());
            } else {
                outputTable.addGroupColumn(column.cloneSelf());
            }
        }

        return outputTable;
    }
}
