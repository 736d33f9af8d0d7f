// Stand-in for the host's OLAP cell set: values by members and measure, written through a writer; null clears a cell.
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import kotlin.Pair;

import kd.bos.olap.dataSources.OlapDataWriter;

public class CellSet {

    private final String[] dimensions;
    private final String[] measures;
    /** measure -> members -> value (null kept: it clears the cell) */
    private final Map<String, Map<MembersKey, Object>> values = new LinkedHashMap<>();

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions.clone();
        this.measures = measures.clone();
        for (String m : measures) {
            values.put(m, new LinkedHashMap<>());
        }
    }

    /** A cell set read from JSON (host.Main): cells are {dimension: member, ..., measure: value, ...}. */
    @JSONCreator
    public CellSet(@JSONField(name = "dimensions") String[] dimensions, @JSONField(name = "measures") String[] measures,
                   @JSONField(name = "cells") List<Map<String, Object>> cells) {
        this(dimensions, measures);
        for (Map<String, Object> cell : cells == null ? new ArrayList<Map<String, Object>>() : cells) {
            String[] members = new String[dimensions.length];
            for (int i = 0; i < members.length; i++) {
                members[i] = String.valueOf(cell.get(dimensions[i]));
            }
            for (String m : measures) {
                if (cell.containsKey(m)) {
                    set(members, m, cell.get(m));
                }
            }
        }
    }

    public void set(String[] members, String measure, Object value) {
        Map<MembersKey, Object> cells = values.get(measure);
        if (cells == null) {
            throw new IllegalArgumentException("CellSet has no measure " + measure + " of " + Arrays.toString(measures));
        }
        if (members.length != dimensions.length) {
            throw new IllegalArgumentException("CellSet needs " + dimensions.length + " members, got " + members.length);
        }
        cells.put(new MembersKey(members), value);
    }

    /** For a cell set with one measure. */
    public void set(String[] members, Object value) {
        if (measures.length != 1) {
            throw new IllegalArgumentException("CellSet has " + measures.length + " measures; name one");
        }
        set(members, measures[0], value);
    }

    public int getCount() {
        int count = 0;
        for (Map<MembersKey, Object> cells : values.values()) {
            count += cells.size();
        }
        return count;
    }

    /** The cells of a measure as it stands now; setting cells while iterating is allowed. */
    public Iterator<Pair<MembersKey, Object>> getMetricEntries(String measure) {
        List<Pair<MembersKey, Object>> entries = new ArrayList<>();
        Map<MembersKey, Object> cells = values.get(measure);
        if (cells != null) {
            cells.forEach((k, v) -> entries.add(new Pair<>(k, v)));
        }
        return entries.iterator();
    }

    public void Save(OlapDataWriter writer) {
        for (Map.Entry<String, Map<MembersKey, Object>> m : values.entrySet()) {
            for (Map.Entry<MembersKey, Object> cell : m.getValue().entrySet()) {
                Map<String, String> members = new LinkedHashMap<>();
                for (int i = 0; i < dimensions.length; i++) {
                    members.put(dimensions[i], cell.getKey().getKey(i));
                }
                writer.write(members, m.getKey(), cell.getValue());
            }
        }
        writer.flush();
    }
}
