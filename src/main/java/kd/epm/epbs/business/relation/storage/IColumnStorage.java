/*
 * Contract for one column of a column-stored table, as ColumnStorage implements it. Values are
 * read by 0-based row while searchOf answers in 1-based rows, so a hit r is read back with
 * getValue(r - 1).
 */
package kd.epm.epbs.business.relation.storage;

import java.util.Set;

import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

import org.roaringbitmap.RoaringBitmap;

/**
 * One column of a column-stored table: values by row, and for each distinct value the rows holding it.
 */
public interface IColumnStorage<T> {

    String getName();

    MDDimTypeEnum getDimTypeEnum();

    /** The value of row i (0-based). */
    T getValue(int i);

    /**
     * Appends the value as the next row and records it in the value index.
     */
    void add(T value);

    int size();

    /** The 1-based rows holding the value, or null when no row does. */
    RoaringBitmap searchOf(T value);

    /** The distinct values as a new set the caller may change. */
    Set<T> getDistinctData();

    /** An empty column of the same name and kind. */
    IColumnStorage<T> cloneSelf();
}
