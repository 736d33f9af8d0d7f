/*
 * Maps each filter operator to a unique string code, its SQL-style condition text, the opposite
 * condition and a translatable label, so rule code can look operators up by code or by condition
 * text. wrapValue then reshapes a raw filter value to suit the chosen operator before it is used
 * in a query.
 */
package kd.epm.epbs.business.rules.enums;

import java.util.Arrays;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum FieldConditionEnum {

    /**
     * Each constant takes its code, its condition, the opposite condition and its label. Codes run
     * from "0" to "10" and must stay unique, because each lookup returns the first match in
     * declaration order.
     */
    EQUAL("0","=","!=",new MultiLangEnumBridge("等于","FieldConditionEnum_1", "epm-epbs-business")),
    IN("1","in","not in",new MultiLangEnumBridge("在...中","FieldConditionEnum_2", "epm-epbs-business")),
    LIKE("2","like", "not like",new MultiLangEnumBridge("模糊匹配","FieldConditionEnum_3", "epm-epbs-business")),
    MORETHAN("3",">","<=",new MultiLangEnumBridge("大于","FieldConditionEnum_4", "epm-epbs-business")),
    LESSTHAN("4","<",">=",new MultiLangEnumBridge("小于","FieldConditionEnum_5", "epm-epbs-business")),
    /**
     * A trailing true marks only NOT_EQUAL, NOT_IN and IS_NOT_NULL as exclusions; every other
     * constant keeps isExclude false.
     */
    NOT_EQUAL("5","!=","=",new MultiLangEnumBridge("不等于","FieldConditionEnum_6", "epm-epbs-business"),true),
    NOT_IN("6","not in","in",new MultiLangEnumBridge("不在...中","FieldConditionEnum_7", "epm-epbs-business"),true),
    IS_NULL("7","is null","is not null",new MultiLangEnumBridge("为空","FieldConditionEnum_8", "epm-epbs-business")),
    IS_NOT_NULL("8","is not null","is null",new MultiLangEnumBridge("不为空","FieldConditionEnum_9", "epm-epbs-business"),true),
    LARGE_EQUALS("9",">=","<",new MultiLangEnumBridge("大于等于","FieldConditionEnum_10", "epm-epbs-business")),
    LESS_EQUALS("10","<=",">",new MultiLangEnumBridge("小于等于","FieldConditionEnum_11", "epm-epbs-business")),

    ;

    private FieldConditionEnum(String code, String condition) {
        this.code = code;
        this.condition = condition;
    }

    FieldConditionEnum(String code, String condition, String exceptCondition, MultiLangEnumBridge multiLangEnumBridge) {
        this.code = code;
        this.condition = condition;
        this.exceptCondition = exceptCondition;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    FieldConditionEnum(String code, String condition, String exceptCondition, MultiLangEnumBridge multiLangEnumBridge, boolean isExclude) {
        this.code = code;
        this.condition = condition;
        this.exceptCondition = exceptCondition;
        this.multiLangEnumBridge = multiLangEnumBridge;
        this.isExclude = isExclude;
    }

    /**
     * 逻辑符，唯一
     */
    private final String code ;
    /**
     *  值
     */
    private final String condition;

    /**
     * 取反后的值
     */
    private String exceptCondition;
    /**
     * 描述
     */
    private MultiLangEnumBridge multiLangEnumBridge;

    /**
     * 是否是排除值
     */
    private boolean isExclude =false;

    public String getCode() {
        return code;
    }


    public String getCondition() {
        return condition;
    }

    public String getExceptCondition() { return exceptCondition;}

    public MultiLangEnumBridge getMultiLangEnumBridge() {
        return multiLangEnumBridge;
    }


    public boolean isExclude() {
        return isExclude;
    }

    /**
     * 根据code获取枚举，找不到时返回EQUAL
     * @param code
     * @return
     */
    public static FieldConditionEnum getEnumFromCode(String code){
        // Matches the code exactly and case-sensitively. A null or unknown code falls through to
        // EQUAL, so a caller cannot tell a bad code from "0"; getEnumFromCodeOrNull makes that
        // visible.
        for (FieldConditionEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return EQUAL;
    }

    /**
     * Uses the same lookup as getEnumFromCode, but returns null when no code matches, so callers
     * can detect bad input.
     */
    public static FieldConditionEnum getEnumFromCodeOrNull(String code){
        for (FieldConditionEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 根据condition获取枚举，找不到时返回IN
     * @param condition
     * @return
     */
    public static FieldConditionEnum getEnumFromCondition(String condition){
        // Matches the condition text exactly, so "IN" or " in" does not match "in"; anything
        // unmatched, including null, yields IN.
        for (FieldConditionEnum value : values()) {
            if (value.condition.equals(condition)) {
                return value;
            }
        }
        return IN;
    }

    /**
     * 是否是模糊逻辑
     * @return
     */
    public boolean isLikeType(){
        return this == LIKE;
    }

    /**
     * 是否是In逻辑
     * @return
     */
    public boolean isInType(){
        // NOT_IN counts as an IN type too, so wrapValue splits its string values the same way.
        return this == IN || this == NOT_IN;
    }

    /**
     * 逻辑特殊处理
     * @param value
     * @return
     */
    public Object wrapValue(Object value){
        // For example, IN or NOT_IN with "a,b" gives the list [a, b], and split does not trim, so
        // "a, b" gives "a" and " b". A non-string value under IN is returned unchanged. LIKE with
        // "ab" gives "%ab%". Every other operator returns the value as is, and null stays null for
        // all.
        if(value == null){
            return null;
        }else if(isInType()){
            if(value instanceof String){
                return Arrays.asList(((String) value).split(","));
            }
            return value;
        }else if(isLikeType()){
            String strVal = value.toString();
            return "%" + strVal + "%";
        }else{
            return value;
        }
    }
}
