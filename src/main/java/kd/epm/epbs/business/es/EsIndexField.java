/*
 * Describes one index field: a fixed name and type plus an optional alias and two embedding flags,
 * whose setters return this so a field can be built and flagged in one chained expression.
 */
package kd.epm.epbs.business.es;

import java.io.Serializable;

/**
 * ES 索引字段定义（纯数据类）
 *
 */
public class EsIndexField implements Serializable {
    private final String name;
    private final String type;
    private String alias;
    private boolean embeddingSource;
    private boolean independentEmbedding;

    public EsIndexField(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getAlias() {
        // With no alias set, or after setAlias(null), the field name is returned, so the result is
        // null only when the name itself is null.
        return alias == null ? getName() : alias;
    }

    public EsIndexField setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public boolean isEmbeddingSource() {
        return embeddingSource;
    }

    public EsIndexField setEmbeddingSource(boolean embeddingSource) {
        this.embeddingSource = embeddingSource;
        return this;
    }

    /**
     * 是否为独立向量字段（单字段独立向量化）
     * true: 该字段单独生成向量
     * false: 标记为 embeddingSource 的字段联合生成向量
     */
    public boolean isIndependentEmbedding() {
        return independentEmbedding;
    }

    /**
     * Both flags default to false, so a field marked only with setIndependentEmbedding(true) is
     * still vectorised on its own.
     */
    public EsIndexField setIndependentEmbedding(boolean independentEmbedding) {
        this.independentEmbedding = independentEmbedding;
        return this;
    }
}
