package kd.epm.epbs.common.enums;

/**
 * The planning and consolidation apps, each known by its app number.
 */
public enum AppTypeEnum {
    EPBS("epbs"),
    EPIC("epic"),
    EMR("emr"),
    EB("eb"),
    CM("cm"),
    BG("bg"),
    BGBD("bgbd"),
    BGC("bgc"),
    BGM("bgm"),
    BGMD("bgmd"),
    BGRP("bgrp"),
    RPT("rpt");

    private final String appNum;

    AppTypeEnum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppNum() {
        return appNum;
    }
}
