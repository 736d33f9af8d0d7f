/*
 * Pairs each app with its model-permission entity and its report type, both fixed per constant and
 * read through getters.
 */
package kd.epm.epbs.common.enums;

/**
 * An app together with the entity that holds its model permissions (rows with a "model"
 * reference and a "modelpermentry" entry of "eusers") and the report type its models carry.
 */
public enum AppModelEnum {
    EPBS(AppTypeEnum.EPBS, "epbs_modelperm", "epbs"),
    EMR(AppTypeEnum.EMR, "emr_modelperm", "emr"),
    /**
     * An empty entity name marks an app that has no model-permission entity.
     */
    EPIC(AppTypeEnum.EPIC, "", "epic"),
    RPT(AppTypeEnum.RPT, "", "rpt"),
    /**
     * EB, BG and BGMD share one permission entity.
     */
    EB(AppTypeEnum.EB, "eb_modelperm", "eb"),
    BG(AppTypeEnum.BG, "eb_modelperm", "bg"),
    BGMD(AppTypeEnum.BGMD, "eb_modelperm", "bgmd"),
    /**
     * The report type "bcm" is the same as the CM app number.
     */
    CM(AppTypeEnum.CM, "bcm_modelperm", "bcm");

    private final AppTypeEnum appType;
    private final String modelPermEntity;
    private final String reportType;

    AppModelEnum(AppTypeEnum appType, String modelPermEntity, String reportType) {
        this.appType = appType;
        this.modelPermEntity = modelPermEntity;
        this.reportType = reportType;
    }

    public AppTypeEnum getAppType() {
        return appType;
    }

    public String getModelPermEntity() {
        return modelPermEntity;
    }

    public String getReportType() {
        return reportType;
    }
}
