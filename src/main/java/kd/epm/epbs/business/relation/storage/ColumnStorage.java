/*
 * Stores one column as a list of values plus, for each distinct value, a RoaringBitmap of the rows
 * holding it. add is the only writer and keeps the list and index in step. searchOf hands out a
 * clone, so callers can combine bitmaps without changing the index.
 */
package kd.epm.epbs.business.relation.storage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

import org.roaringbitmap.RoaringBitmap;

/**
 * A column kept as a value list plus a value-to-rows index (rows 1-based in the index).
 */
public class ColumnStorage<T> implements IColumnStorage<T> {

    private final String name;
    private final MDDimTypeEnum dimType;
    private final List<T> values = new ArrayList<>();
    /**
     * LinkedHashMap keeps distinct values in first-seen order, which is the order getDistinctData
     * returns.
     */
    private final Map<T, RoaringBitmap> index = new LinkedHashMap<>();

    public ColumnStorage(String name, MDDimTypeEnum dimType) {
        this.name = name;
        this.dimType = dimType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public MDDimTypeEnum getDimTypeEnum() {
        return dimType;
    }

    @Override
    public T getValue(int i) {
        return values.get(i);
    }

    @Override
    public void add(T value) {
        values.add(value);
        // The index records the size after the append, so the first value goes to row 1 while
        // getValue reads it at 0. Adding "A", "B", "A" gives A→{1,3} and B→{2}.
        index.computeIfAbsent(value, k -> new RoaringBitmap()).add(values.size());
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public RoaringBitmap searchOf(T value) {
        RoaringBitmap rows = index.get(value);
        return rows == null ? null : rows.clone();
    }

    @Override
    public Set<T> getDistinctData() {
        return new LinkedHashSet<>(index.keySet());
    }

    @Override
    public IColumnStorage<T> cloneSelf() {
        return new ColumnStorage<>(name, dimType);
    }
}
