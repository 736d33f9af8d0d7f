/*
 * Maps aggregation codes "1" to "5" onto the SQL function names SUM, COUNT, AVG, MAX and MIN.
 */
package kd.epm.epbs.business.calc.enums;

public enum AggTypeEnum {
    SUM("1","SUM"),
    COUNT("2","COUNT"),
    AVG("3","AVG"),
    MAX("4","MAX"),
    MIN("5","MIN");


    private final String value;
    private final String func;

    AggTypeEnum(String value,String func) {
        this.value = value;
        this.func = func;
    }

    public String getValue(){
        return value;
    }

    public String getFunc() {
        return func;
    }

    public static AggTypeEnum getByValue(String value){
        for(AggTypeEnum aggTypeEnum :AggTypeEnum.values()){
            if(aggTypeEnum.getValue().equals(value)){
                return aggTypeEnum;
            }
        }
        // An unknown or null code falls back to SUM and never fails.
        return SUM;
    }

}
