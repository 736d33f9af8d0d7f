/*
 * Wraps a row layout so lookups by field name or alias are answered from a map that the
 * constructor fills once. form reuses an instance that is already wrapped, and a name the map
 * cannot answer goes on to the base class.
 */
package kd.epm.epbs.common.database;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;

/**
 * A row layout with a name-to-index map built once, for lookups row after row.
 */
public class RowMetaPlus extends RowMeta {

    private static final long serialVersionUID = 1L;

    private final Map<String, Integer> index;

    protected RowMetaPlus(RowMeta meta) {
        super(meta.getFields());
        // The map is sized for one name and one alias per field, so it does not need to grow while
        // it is filled.
        index = new HashMap<>(meta.getFieldCount() * 2);
        // Aliases win over names and earlier fields over later ones, as in RowMeta.
        for (int i = meta.getFieldCount() - 1; i >= 0; i--) {
            index.put(meta.getFieldName(i), i);
        }
        // Each pass runs from the last field down, so an earlier index overwrites a later one. For
        // example, if field 0 has alias "x" and field 1 is named "x", the name pass maps x to 1
        // and the alias pass then sets it to 0.
        for (int i = meta.getFieldCount() - 1; i >= 0; i--) {
            index.put(meta.getFieldAlias(i), i);
        }
    }

    public static RowMetaPlus form(RowMeta meta) {
        // Returns an already wrapped layout as it is, so its map is not rebuilt.
        return meta instanceof RowMetaPlus ? (RowMetaPlus) meta : new RowMetaPlus(meta);
    }

    @Override
    public int getFieldIndex(String name, boolean failIfMissing) {
        Integer i = index.get(name);
        // A name that is in neither pass is handed, with failIfMissing, to RowMeta's own lookup.
        return null == i ? super.getFieldIndex(name, failIfMissing) : i;
    }
}
