/*
 * Fills output rows with columns looked up in cached data sets. process runs each mapping
 * expression, asks mapping for one matching cached row, and gathers that row's chosen fields under
 * their aliases. mapping tries the source chosen by partition first and then the remaining
 * sources. mappingFromCache turns a source into a cache id and returns the first cached row for
 * which every ON condition matches the input row. The cache id and the right side of each
 * condition can come from the environment map, a column of the input row or literal text.
 */
package kd.epm.epbs.business.dataengine.computing.funcs.map;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.Algo;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.dataengine.computing.FuncEnv;
import kd.epm.epbs.business.dataengine.computing.FuncExpress;
import kd.epm.epbs.business.dataengine.computing.FuncParam;
import kd.epm.epbs.business.dataengine.computing.IFunction;
import kd.epm.epbs.business.dataengine.computing.MappingExpress;
import kd.epm.epbs.business.dataengine.computing.MappingExpressField;
import kd.epm.epbs.business.dataengine.computing.MappingExpressOn;
import kd.epm.epbs.business.dataengine.enums.computing.FuncParamRefEnum;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.Nullable;

/**
 * 基于缓存数据集进行映射列处理；
 */
public class MappingCacheMapFunction extends AbsMapFunction implements IFunction {
    private static final Log log = LogFactory.getLog(MappingCacheMapFunction.class);
    /**
     * Applied in array order; the array may be null, and null entries or entries without fields
     * are skipped.
     */
    private final MappingExpress[] maps;

    public MappingCacheMapFunction(RowMeta inMeta, FuncExpress express, RowMeta outMeta, String jobName, MappingExpress[] maps) {
        super(inMeta, express, outMeta, jobName);
        this.maps = maps;
    }

    /**
     * Values are keyed by alias, so when two expressions yield the same alias the later one wins.
     * If nothing is found, buildRowX is still called once, with a null value and an empty alias.
     */
    @Override
    public RowX process(RowX rowX) {
        final Map<String, Object> valMap = new HashMap<>(8);
        // 循环所有的映射关系；
        if (null != this.maps) {
            for (MappingExpress map : maps) {
                if (null == map || null == map.getFields() || map.getFields().length == 0) {
                    continue;
                }
                Row findRow = mapping(rowX, map);
                if (null != findRow) {
                    // 从所有字段选出最终字段；
                    for (MappingExpressField f : map.getFields()) {
                        valMap.put(f.getAlias(), findRow.get(f.getField()));
                    }
                }
            }
        }

        RowX newRow = new RowX(this.getOutRowMeta().getFieldCount());
        if (!valMap.isEmpty()) {
            // Pairs go to buildRowX in HashMap iteration order, not mapping order.
            valMap.forEach((key, val) -> this.buildRowX(newRow, val, rowX, key));

        } else {
            this.buildRowX(newRow, null, rowX, "");
        }
        return newRow;
    }

    /**
     * 单个映射关系
     */
    protected Row mapping(RowX rowX, MappingExpress mappingExpress) {
        // 循环匹配源数据；
        FuncParam[] sources = mappingExpress.getSources();
        // Example with three sources where partition returns 1: sources[1] is read first, then
        // sources[0] and sources[2], and the first row found wins. An index at or above the source
        // count skips the first try. Null means no source matched.
        int size = sources.length;
        FuncParam[] partParams = new FuncParam[mappingExpress.getOn().length];
        for (int i = 0; i < mappingExpress.getOn().length; i++) {
            partParams[i] = mappingExpress.getOn()[i].getRight();
        }
        // 根据分区号优先匹配1条数据；
        int idx = this.partition(rowX, this.getMapEnv(), this.getInRowMeta(), partParams,
                mappingExpress.getPartitions());
        Row findRow = null;
        if (idx < size) {
            findRow = mappingFromCache(rowX, sources[idx], mappingExpress);
        }
        if (null != findRow) {
            return findRow;
        }
        // 如果优先没有找到就继续循环尝试找1条；
        for (int i = 0; i < size; i++) {
            if (i != idx) {
                findRow = mappingFromCache(rowX, sources[i], mappingExpress);
                if (null != findRow) {
                    return findRow;
                }
            }
        }
        return findRow;
    }


    private Row mappingFromCache(RowX rowX, FuncParam param, MappingExpress mappingExpress) {
        String val = D.s(param.getValue());
        String cacheId;
        // For an env reference, the upper-cased text names an env entry whose value becomes the
        // cache id. With no entry or no env map, the raw text is the id.
        if (param.getRef() == FuncParamRefEnum.ENV) {
            if (null != this.getMapEnv()) {
                FuncEnv env = this.getMapEnv().get(null != val ? val.toUpperCase(Locale.ENGLISH) : null);
                cacheId = null == env ? val : D.s(env.getValue());

            } else {
                cacheId = val;
            }
        } else {
            cacheId = val;
        }

        if (null == cacheId) {
            return null;
        }

        List<Row> rows = getCacheRows(Algo.getCacheDataSet(cacheId), log);
        if (null == rows) {
            return null;
        }
        Row findRow = null;
        for (Row row : rows) {
            boolean found = true;
            for (MappingExpressOn on : mappingExpress.getOn()) {
                Object left;
                try {
                    // A left field the cached row cannot supply skips this condition instead of
                    // counting as a mismatch.
                    left = row.get(on.getLeft());
                } catch (Exception e) {
                    continue;
                }
                val = D.s(on.getRight().getValue());
                Object right;
                // A ROWX reference reads the input row at the index getIndexBy gives for the text.
                // With no such column, the text itself is compared.
                if (on.getRight().getRef() == FuncParamRefEnum.ROWX) {
                    int idx = this.getIndexBy(val);
                    if (idx >= 0) {
                        right = rowX.get(idx);
                    } else {
                        right = val;
                    }

                } else if (on.getRight().getRef() == FuncParamRefEnum.ENV) {
                    if (null != this.getMapEnv()) {
                        FuncEnv env = this.getMapEnv().get(null != val ? val.toUpperCase(Locale.ENGLISH) : null);
                        // Here a missing env entry gives null, which matches only a null, "NULL"
                        // or empty left value. With no env map, the raw text is used.
                        right = null == env ? null : env.getValue();

                    } else {
                        right = val;
                    }
                } else {
                    right = val;
                }
                // 如果找不到，就找下1条记录；
                if (!match(left, right)) {
                    found = false;
                    break;
                }
            }
            if (found) {
                findRow = row;
                break;
            }
        }
        return findRow;
    }


    /**
     * Objects.equals is type-sensitive after normalising: "" equals null, but the string "1" does
     * not equal the integer 1.
     */
    protected boolean match(Object left, Object right) {
        // 空转换成null;
        left = formatNullValue(left);
        right = formatNullValue(right);
        return Objects.equals(left, right);
    }

    @Nullable
    private Object formatNullValue(Object value) {
        // Only a string form of exactly "NULL" (case-sensitive) or one StringUtils.isEmpty accepts
        // becomes null; a real null stays null.
        if ("NULL".equals(String.valueOf(value)) || StringUtils.isEmpty(String.valueOf(value))) {
            value = null;
        }
        return value;
    }

    public MappingExpress[] getMaps() {
        return maps;
    }
}
