/*
 * Holds an index name and its field definitions, and derives from them the lists that createIndex
 * sends: the {name, type} maps, the names of fields combined into one shared vector, and the names
 * of fields vectorised on their own. The constructor keeps the given list instance rather than
 * copying it, and withIndexName passes that same instance on, so copies share one field list.
 */
package kd.epm.epbs.business.es;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ES 索引配置（纯数据类）
 *
 */
public class EsIndexConfig implements Serializable {
    private final String indexName;
    private final List<EsIndexField> fields;

    public EsIndexConfig(String indexName, List<EsIndexField> fields) {
        this.indexName = indexName;
        // A null list becomes an immutable empty list, so the loops below never meet null and
        // every helper returns an empty result.
        this.fields = fields != null ? fields : Collections.emptyList();
    }

    public String getIndexName() {
        return indexName;
    }

    public List<EsIndexField> getFields() {
        return fields;
    }

    /**
     * 判断索引是否包含指定字段
     */
    public boolean hasField(String fieldName) {
        for (EsIndexField f : fields) {
            // Matching is exact and case-sensitive, and getName() is called on each field, so a
            // field with a null name throws here.
            if (f.getName().equals(fieldName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取所有用于填充 embedding 的标记字段名（联合向量）
     * 即 embeddingSource=true 且 independentEmbedding=false 的字段
     */
    public List<String> getEmbeddingSourceFields() {
        List<String> result = new ArrayList<>();
        for (EsIndexField f : fields) {
            // A field flagged both as embedding source and independent is left out here and
            // appears only in getIndependentEmbeddingFields, so no field name lands in both lists.
            if (f.isEmbeddingSource() && !f.isIndependentEmbedding()) {
                result.add(f.getName());
            }
        }
        return result;
    }

    /**
     * 获取需要独立向量化的字段名集合
     */
    public List<String> getIndependentEmbeddingFields() {
        List<String> result = new ArrayList<>();
        for (EsIndexField f : fields) {
            // Only the independent flag is checked, so a field with independentEmbedding true is
            // listed even if embeddingSource is false.
            if (f.isIndependentEmbedding()) {
                result.add(f.getName());
            }
        }
        return result;
    }

    /**
     * 转换为字段名-类型的简化 Map 列表（用于 JSON 请求体）
     */
    public List<Map<String, Object>> toFieldMaps() {
        List<Map<String, Object>> result = new ArrayList<>(fields.size());
        for (EsIndexField f : fields) {
            // Only name and type go into each map; alias is not sent, and the embedding flags
            // reach the request separately as the two name lists built above.
            Map<String, Object> map = new HashMap<>(4);
            map.put("name", f.getName());
            map.put("type", f.getType());
            result.add(map);
        }
        return result;
    }

    /**
     * 创建带有新索引名称的副本（其他字段配置保持不变）
     *
     * @param newIndexName 新的索引名称
     * @return 新的 EsIndexConfig 实例
     */
    public EsIndexConfig withIndexName(String newIndexName) {
        // The new config keeps this config's field list instance, so both configs see the same
        // fields.
        return new EsIndexConfig(newIndexName, this.fields);
    }
}
