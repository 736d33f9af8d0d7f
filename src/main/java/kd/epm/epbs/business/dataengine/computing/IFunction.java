/*
 * Default methods that a row function reuses once it supplies its input and output RowMeta. A
 * typical path runs as follows. envToMap builds the upper-cased environment index from the
 * FuncExpress, and before widens each incoming RowX and writes the environment as JSON into its
 * last column. getValue then resolves FuncParam values against the row or that index. Finally
 * buildRowX copies input fields by name into the output layout and sets the result at the alias
 * column. partition and getCacheRows serve lookups against cached datasets.
 */
package kd.epm.epbs.business.dataengine.computing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.cache.ThreadCache;
import kd.bos.logging.Log;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;

/**
 * Shared behaviour of the job functions: environment lookup, parameter values, index lookup and output rows.
 * The input layout of a function is its own input layout plus the environment column appended last.
 */
public interface IFunction {

    RowMeta getInRowMeta();

    RowMeta getOutRowMeta();

    /** The express's environment variables keyed by upper-cased key; empty when there are none. */
    default Map<String, FuncEnv> envToMap(FuncExpress express) {
        Map<String, FuncEnv> map = new HashMap<>(8);
        if (express != null && express.getEnvs() != null) {
            for (FuncEnv env : express.getEnvs()) {
                if (env != null && env.getKey() != null) {
                    // Locale.ENGLISH keeps upper-casing the same whatever the default locale. A
                    // later env whose key differs only in case replaces the earlier one.
                    map.put(env.getKey().toUpperCase(Locale.ENGLISH), env);
                }
            }
        }
        return map;
    }

    /**
     * The row widened to getInRowMeta(), with the environment (key to value, as JSON) in the last column. A row
     * that already has that width is returned as it is.
     */
    default RowX before(RowX row, Map<String, FuncEnv> env) {
        RowMeta meta = getInRowMeta();
        // A row already as wide as the input layout is taken to hold the environment column, so
        // calling before twice neither adds nor rewrites it.
        if (row == null || meta == null || row.size() >= meta.getFieldCount()) {
            return row;
        }
        // copyOf pads the added slots with null. For example, a 3-value row under a 4-field meta
        // keeps indexes 0 to 2 and gets the JSON at index 3. When env is empty that last column
        // stays null.
        Object[] values = Arrays.copyOf(row.values(), meta.getFieldCount());
        if (env != null && !env.isEmpty()) {
            Map<String, Object> vals = new HashMap<>(env.size());
            // The JSON keeps the keys as they are in the map passed in (upper-case when it came
            // from envToMap) and only the values, not the DataType.
            env.forEach((k, v) -> vals.put(k, v.getValue()));
            values[values.length - 1] = JSON.toJSONString(vals);
        }
        return new RowX(values);
    }

    /** The index of the field of that alias or name, -1 when missing. */
    default int getIndexBy(String name, RowMeta meta) {
        if (name == null || meta == null) {
            return -1;
        }
        return meta.getFieldIndex(name, false);
    }

    /** A new output row: input values copied by field name, then value at the alias column. */
    default RowX buildRowX(Object value, RowX row, String alias) {
        // Starts from an all-null row of the output width, so output fields that are absent from
        // the input and not named by alias stay null.
        return buildRowX(new RowX(getOutRowMeta().getFieldCount()), value, row, alias);
    }

    /**
     * Fills newRow: every output field found by name in the input takes the input value, then the output column
     * named alias (when there is one) takes value.
     */
    default RowX buildRowX(RowX newRow, Object value, RowX row, String alias) {
        RowMeta out = getOutRowMeta();
        RowMeta in = getInRowMeta();
        for (int i = 0; i < out.getFieldCount(); i++) {
            // Matching is by field name, not by position: an output field takes an input value
            // only when the input layout has a field of that name.
            int idx = getIndexBy(out.getFieldName(i), in);
            // The size check covers rows narrower than the input layout, such as rows that before
            // has not widened.
            if (idx >= 0 && idx < row.size()) {
                newRow.set(i, row.get(idx));
            }
        }
        // Runs after the copy, so when alias names a field that is also copied from the input,
        // value overwrites the copied value.
        int idx = alias == null || alias.isEmpty() ? -1 : getIndexBy(alias, out);
        if (idx >= 0) {
            newRow.set(idx, value);
        }
        return newRow;
    }

    /** A ROWX param reads the input column its value names, an ENV param the variable, a CONST param itself. */
    default Object getValue(FuncParam param, RowX row, Map<String, FuncEnv> env) {
        if (param.getRef() == FuncParamRefEnum.ROWX) {
            // Here the param's value is a column name. A name missing from the input layout, or an
            // index beyond the row's width, yields null rather than an error.
            int idx = getIndexBy(Objects.toString(param.getValue(), null), getInRowMeta());
            return idx >= 0 && idx < row.size() ? row.get(idx) : null;
        }
        if (param.getRef() == FuncParamRefEnum.ENV) {
            // The name is upper-cased the same way as the keys from envToMap, so a param value
            // "period" finds the key "PERIOD".
            FuncEnv e = env == null || param.getValue() == null ? null
                    : env.get(param.getValue().toString().toUpperCase(Locale.ENGLISH));
            return e == null ? null : e.getValue();
        }
        return param.getValue();
    }

    /** The source a row is looked up in first: the hash of its key values modulo n (0 when n is 1 or less). */
    default int partition(RowX row, Map<String, FuncEnv> env, RowMeta meta, FuncParam[] keys, int n) {
        // With a single source, or no keys to hash, every row goes to source 0.
        if (n <= 1 || keys == null || keys.length == 0) {
            return 0;
        }
        List<Object> values = new ArrayList<>(keys.length);
        for (FuncParam key : keys) {
            if (key != null && key.isPartitionKey()) {
                // A null value hashes as the empty string, so a null key and an empty-string key
                // fall into the same partition.
                values.add(Objects.toString(getValue(key, row, env), ""));
            }
        }
        // floorMod keeps the result within 0..n-1 even for a negative hashCode: a hash of -7 with
        // n = 3 gives 2, where % would give -1. List.hashCode depends on element order, so the
        // order of keys matters, and when no key is flagged every row goes to 0.
        return values.isEmpty() ? 0 : Math.floorMod(values.hashCode(), n);
    }

    /** The rows of a cached dataset, read once per request; null when there is no such dataset. */
    default List<Row> getCacheRows(CachedDataSet cached, Log log) {
        if (cached == null) {
            return null;
        }
        // The cache key includes the cache id, so two different datasets never share a list.
        return ThreadCache.get("dataengine.cacheRows." + cached.getCacheId(), () -> {
            int count = cached.getRowCount();
            if (log != null) {
                log.info("cached dataset " + cached.getCacheId() + " rows: " + count);
            }
            // A count of zero or less returns an empty list without calling getList; otherwise all
            // rows are read, starting at index 0.
            return count <= 0 ? Collections.<Row>emptyList() : cached.getList(0, count);
        });
    }
}
