/*
 * Joins two column-stored tables on dept with TableJoiner and reads the output columns back by
 * name. A match expands to one output row per matching pair, and a key that matches nowhere is
 * dropped. When no row matches at all, output returns null rather than an empty table.
 */
package kd.epm.epbs.business.relation.storage.join;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.business.relation.storage.ColumnStorage;
import kd.epm.epbs.business.relation.storage.ColumnStorageTable;
import kd.epm.epbs.business.relation.storage.IColumnStorage;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

/** Two column-stored tables joined on a key; the driving table is the one with fewer matching rows. */
class TableJoinerTest {

    /**
     * Builds a table with one group column, dept, and one measure column, then adds one row for
     * each {dept, value} pair.
     */
    private static ColumnStorageTable table(String name, String measure, Object[][] rows) {
        ColumnStorageTable t = new ColumnStorageTable(name);
        t.addGroupColumn(new ColumnStorage<>("dept", MDDimTypeEnum.NORMAL));
        t.addMeasureColumn(new ColumnStorage<>(measure, MDDimTypeEnum.MEASURE));
        for (Object[] r : rows) {
            t.addMultiMeasureByRow(new Object[]{r[0]}, new Object[]{r[1]});
        }
        return t;
    }

    @Test
    void joinsTwoTables() {
        ColumnStorageTable a = table("a", "amt", new Object[][]{{"D1", 10}, {"D2", 20}, {"D9", 90}});
        // D1 appears twice in b, so D1 must produce two output rows.
        ColumnStorageTable b = table("b", "budget", new Object[][]{{"D2", 200}, {"D1", 100}, {"D1", 150}});
        // The join pairs a.dept with b.dept, and output selects a's dept and amt together with b's
        // budget.
        ColumnStorageTable out = new TableJoiner(a)
                .join(b, Collections.singletonList(new JoinFieldPair(new TabField("a", "dept"), new TabField("b", "dept"))))
                .output(Arrays.asList(new TabField("a", "dept"), new TabField("a", "amt"), new TabField("b", "budget")));
        List<String> rows = new ArrayList<>();
        IColumnStorage<Object> dept = out.getColumnByName("dept");
        for (int i = 0; i < out.getRowCount(); i++) {
            rows.add(dept.getValue(i) + "/" + out.getColumnByName("amt").getValue(i) + "/" + out.getColumnByName("budget").getValue(i));
        }
        // Sorting makes the check independent of which table drove the join.
        rows.sort(null);
        // D1 gives two rows (10 with 100 and with 150), D2 gives one, and D9 has no partner in b,
        // leaving three rows.
        assertEquals("[D1/10/100, D1/10/150, D2/20/200]", rows.toString());
        ColumnStorageTable c = table("c", "x", new Object[][]{{"Z1", 1}, {"Z2", 2}});
        // None of a's depts occur in c, and output returns null for the empty result.
        assertNull(new TableJoiner(a).join(c, Collections.singletonList(
                new JoinFieldPair(new TabField("a", "dept"), new TabField("c", "dept")))).output(
                Collections.singletonList(new TabField("a", "dept"))));
    }
}
