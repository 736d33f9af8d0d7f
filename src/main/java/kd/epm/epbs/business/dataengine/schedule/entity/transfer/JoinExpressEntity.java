/*
 * Holds a join step between two nodes and renders it to a nested map for the job. funcType gives
 * both the map-function type and the function name, and selectType tells how joined rows are
 * combined. The defaults are an inner join with SELECT, no key pairs and no node numbers, so toMap
 * already works on a fresh instance.
 */
package kd.epm.epbs.business.dataengine.schedule.entity.transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.dataengine.enums.computing.JoinFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.computing.JoinSelectTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.IExpressEntity;

/**
 * Express of a JOIN transfer: the join kind, the two joined nodes (left first), the key pairs, how rows are
 * combined and the key of an UPSERT.
 */
public class JoinExpressEntity implements IExpressEntity {

    private static final long serialVersionUID = 1L;

    private JoinFuncTypeEnum funcType = JoinFuncTypeEnum.INNER;
    private JoinSelectTypeEnum selectType = JoinSelectTypeEnum.SELECT;
    /**
     * The setters replace these lists as the same objects; toMap treats a null list as empty.
     */
    private List<OnEntity> on = new ArrayList<>(4);
    private List<String> numbers = new ArrayList<>(2);
    /**
     * Written to the map only when it is not null.
     */
    private String pk;

    /** One key pair: a left field equal to a right field. */
    public static class OnEntity implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        private String left;
        private String right;

        public OnEntity(String left, String right) {
            this.left = left;
            this.right = right;
        }

        public String getLeft() {
            return left;
        }

        public String getRight() {
            return right;
        }
    }

    public void setFuncType(JoinFuncTypeEnum funcType) {
        this.funcType = funcType;
    }

    public void setSelectType(JoinSelectTypeEnum selectType) {
        this.selectType = selectType;
    }

    public void setOn(List<OnEntity> on) {
        this.on = on;
    }

    /** The left node number, then the right one. */
    public void setNumbers(List<String> numbers) {
        this.numbers = numbers;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    @Override
    public String getMapFuncType() {
        // If setFuncType was given null, this and getFuncName throw NullPointerException.
        return funcType.name();
    }

    @Override
    public TransferTypeEnum getTransferType() {
        return TransferTypeEnum.JOIN;
    }

    @Override
    public String getFuncName() {
        return funcType.name();
    }

    /** {numbers:{left,right}, on:[{left,right}], selectType, pk}, the shape the join factory reads. */
    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(8);
        Map<String, String> nums = new HashMap<>(2);
        // Node numbers are mapped only when exactly two are given. For example, [a] or null gives
        // {}, while [a, b] gives {left: a, right: b}.
        if (numbers != null && numbers.size() == 2) {
            nums.put("left", numbers.get(0));
            nums.put("right", numbers.get(1));
        }
        map.put("numbers", nums);
        // Sized to the pair count, which is 0 when on is null.
        List<Map<String, String>> ons = new ArrayList<>(on == null ? 0 : on.size());
        if (on != null) {
            for (OnEntity o : on) {
                Map<String, String> m = new HashMap<>(2);
                m.put("left", o.getLeft());
                m.put("right", o.getRight());
                ons.add(m);
            }
        }
        map.put("on", ons);
        // Throws NullPointerException if setSelectType was given null.
        map.put("selectType", selectType.name());
        if (pk != null) {
            map.put("pk", pk);
        }
        return map;
    }
}
