/*
 * Describes one operator step of a job tree. fromJson fills the fixed settings from a "transfers"
 * entry. DAGTree then records links in parents and children and sets the input layout.
 * getOutRowMeta combines the declared and input layouts, which is how a layout passes from a node
 * to its children.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.ScheduleUtils;

/**
 * A transfer (operator) node of a job tree: its type, function, express, declared output layout, the nodes it
 * reads (parents) and the nodes that read it (children).
 */
public class TransferNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String number;
    private TransferTypeEnum type;
    private String func;
    private JSONObject express;
    private RowMeta rowMeta;
    private RowMeta inRowMeta;
    /**
     * fromJson does not set this; only the setter fills it.
     */
    private String inputNumber;
    private boolean ignoreException;
    /**
     * Insertion-ordered sets keep links in the order they were added and ignore a repeated link.
     */
    private final Set<String> parents = new LinkedHashSet<>(4);
    private final Set<String> children = new LinkedHashSet<>(4);

    /** A node from a "transfers" entry {number, type, func, express, rowMeta, ignoreException}. */
    public static TransferNode fromJson(JSONObject obj) {
        TransferNode node = new TransferNode();
        node.number = obj.getString("number");
        node.type = TransferTypeEnum.getBy(obj.getString("type"));
        node.func = obj.getString("func");
        node.express = obj.getJSONObject("express");
        // getOutRowMeta reads this layout's field count without a null check, so it must not be
        // null.
        node.rowMeta = ScheduleUtils.toRowMeta(obj.getJSONArray("rowMeta"));
        // A missing value and false both give false; only an explicit true sets it.
        node.ignoreException = Boolean.TRUE.equals(obj.getBoolean("ignoreException"));
        return node;
    }

    public String getNumber() {
        return number;
    }

    public TransferTypeEnum getType() {
        return type;
    }

    public String getFunc() {
        return func;
    }

    public JSONObject getExpress() {
        return express;
    }

    /** The declared output layout; empty when the node declares none. */
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The layout of the rows the node reads, as known when the tree was built (may be null). */
    public RowMeta getInRowMeta() {
        return inRowMeta;
    }

    public void setInRowMeta(RowMeta inRowMeta) {
        this.inRowMeta = inRowMeta;
    }

    /** The output layout: the declared one, or the input layout when none is declared. */
    public RowMeta getOutRowMeta() {
        // Example: a node declaring [a, b] outputs [a, b]. A node declaring no fields passes on
        // its input layout, which may be null.
        return rowMeta.getFieldCount() > 0 ? rowMeta : inRowMeta;
    }

    public String getInputNumber() {
        return inputNumber;
    }

    public void setInputNumber(String inputNumber) {
        this.inputNumber = inputNumber;
    }

    public boolean isIgnoreException() {
        return ignoreException;
    }

    public Set<String> getParents() {
        return parents;
    }

    public Set<String> getChildren() {
        return children;
    }
}
