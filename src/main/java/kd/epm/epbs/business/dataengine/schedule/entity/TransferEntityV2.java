/*
 * Holds the description of one transfer node in the schedule: its type, number, hierarchy code,
 * function name, parent node numbers, row metadata and expression map. Apart from plain getters
 * and setters, the only logic is in the constructors. They choose how the number is made and
 * whether the parent and expression collections are created.
 */
package kd.epm.epbs.business.dataengine.schedule.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.id.ID;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;

/**
 *
 * 一个最小的计算单元，接收一组输入，产生一组输出,一般一个transfer对应一个算法中的operator
 *
 *
 */
public class TransferEntityV2 implements IEntity{

	private static final long serialVersionUID = 1L;

    /**
     * Kind of transfer this node performs; it stays null until setType is called.
     */
    protected TransferTypeEnum type;

    /** 节点编号 */
	protected String number;

    /**
     * 层级编码
     */
    protected String longnumber;

    /**
     * 实现方法
     */
	protected String func;

    /**
     * 父节点
     */
	protected Set<String> parent;

    /**
     * rowMeta 这个应该仅用于算法引擎的初始化，接收的数据和输出的数据结构可以不一样
     */
    protected RowMetaEntity[] rowMeta;

    /**
     * 计算表达式
     */
    protected Map<String, Object> express;

    /**
     * Only this constructor creates the parent set and the express map, each with an initial
     * capacity of 8. With the other two constructors, getParent and getExpress return null until
     * the matching setter is called.
     */
    public TransferEntityV2(String number){
        this.number = number;
        this.parent = new HashSet<>(8);
        this.express = new HashMap<>(8);
    }

    /**
     * Takes a fresh string id from ID.genStringId as the node number.
     */
    public TransferEntityV2(){
        this.number = ID.genStringId();
    }

    /**
     * Appends the sequence after an underscore. For example, seq 3 gives the generated id followed
     * by "_3".
     */
    public TransferEntityV2(int seq){
        this.number = ID.genStringId() + "_" + seq;
    }

    public TransferTypeEnum getType() {
        return type;
    }

    public void setType(TransferTypeEnum type) {
        this.type = type;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }


    public String getFunc() {
        return func;
    }

    public void setFunc(String func) {
        this.func = func;
    }

    /**
     * Returns the stored set itself, so adding a parent number through it changes this entity.
     */
    public Set<String> getParent() {
        return parent;
    }

    public void setParent(Set<String> parent) {
        this.parent = parent;
    }

    public RowMetaEntity[] getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMetaEntity[] rowMeta) {
        this.rowMeta = rowMeta;
    }

    /**
     * Returns the stored map itself, so callers that put entries into it change this node's
     * expression.
     */
    public Map<String, Object> getExpress() {
        return express;
    }

    public void setExpress(Map<String, Object> express) {
        this.express = express;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }
}
