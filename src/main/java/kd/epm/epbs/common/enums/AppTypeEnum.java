/*
 * Lists the app numbers that models are built under and resolves numbers to apps, ignoring case
 * and after trimming. The lookups either return null or throw for an unknown number. The family
 * checks let EB-family apps be served by EB and let the platform apps see every app's models.
 */
package kd.epm.epbs.common.enums;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.epm.epbs.common.bean.IAppType;

/**
 * The apps that build models on this platform, by app number. The budgeting apps form the EB
 * family, "bcm" the consolidation (CM) family.
 */
public enum AppTypeEnum implements IAppType {
    EPBS("epbs"), EMR("emr"), EPIC("epic"), RPT("rpt"), FAR("far"),
    EB("eb"), BG("bg"), BGMD("bgmd"), BGM("bgm"), BGC("bgc"), BGBD("bgbd"), BGRP("bgrp"),
    CM("bcm");

    private static final String CLOUD = "epm";
    /**
     * The numbers are lower-case, and isEbApp lowercases its input first, so "BG" counts as EB
     * family.
     */
    private static final List<String> EB_APPS = Arrays.asList("eb", "bg", "bgmd", "bgm", "bgc", "bgbd", "bgrp");

    private final String appNum;

    AppTypeEnum(String appNum) {
        this.appNum = appNum;
    }

    public String getAppNum() {
        return appNum;
    }

    /** The stand-in host keys apps by number, so the app id is the number. */
    public String getAppId() {
        return appNum;
    }

    /** IAppType: the app's platform id, the app id here. */
    public String getId() {
        return getAppId();
    }

    /** The app that serves this app's microservices: EB-family apps are served by EB. */
    public String getMserivceAppId() {
        // For example, "bgm" gives "eb", while "emr" gives "emr".
        return isEbApp(appNum) ? EB.getAppId() : getAppId();
    }

    public String getColudNum() {
        return CLOUD;
    }

    public static AppTypeEnum getByAppnumCanNull(String appNum) {
        for (AppTypeEnum e : values()) {
            // String.valueOf turns null into "null", which no app number equals, so a null input
            // gives null. " EMR " matches EMR.
            if (e.appNum.equalsIgnoreCase(String.valueOf(appNum).trim())) {
                return e;
            }
        }
        return null;
    }

    public static AppTypeEnum getEnumByAppnum(String appNum) {
        AppTypeEnum e = getByAppnumCanNull(appNum);
        if (e == null) {
            // The message contains the unknown number exactly as it was given.
            throw new KDBizException("unknown app: " + appNum);
        }
        return e;
    }

    /** Apps whose models an app can see: the platform app sees every app. */
    public static List<AppTypeEnum> getApps(String appNum) {
        AppTypeEnum e = getEnumByAppnum(appNum);
        // EPBS and EPIC get every constant, including FAR and CM. Any other app gets only itself,
        // and an unknown number throws.
        return e == EPBS || e == EPIC ? Arrays.asList(values()) : Arrays.asList(e);
    }

    public static boolean isEbApp(String appNum) {
        return appNum != null && EB_APPS.contains(appNum.toLowerCase());
    }

    public static boolean isCMApp(String appNum) {
        // equalsIgnoreCase returns false for null, so null is not treated as CM.
        return CM.appNum.equalsIgnoreCase(appNum);
    }

    public static boolean isFarApp(String appNum) {
        return FAR.appNum.equalsIgnoreCase(appNum);
    }
}
