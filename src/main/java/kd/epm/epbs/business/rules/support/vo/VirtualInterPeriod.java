/*
 * Holds, for a cross-period dynamic field, the names of a year field and a period field, plus sets
 * of year and period values for three cross-period kinds: prior period, same period last year and
 * year-to-date. It turns the pair of sets chosen by a dimension type into a QFilter. Callers set
 * the two field names and fill the sets through the add methods before calling getQFilter. That
 * method pairs a year "in" condition with a period "in" condition of the same kind. Field names
 * are used as stored only when the field number is the raw constant; otherwise they are first
 * passed through BizModelErInitHelper.convertFieldName.
 */
package kd.epm.epbs.business.rules.support.vo;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.rules.CrossPeriodTypeEnum;

/**
 * Description  跨期动态字段
 */
public class VirtualInterPeriod implements Serializable {
    private static final long serialVersionUID = 3200349157171303953L;
    /**
     * 跨期动态字段编码
     */
    public static final String INTER_PERIOD_NUMBER = "virtual$interPeriod";
    /**
     * Contains both the raw constant and its converted form, so a membership check matches the
     * field whichever spelling a caller uses; the set cannot be changed.
     */
    public static final Set<String> INTER_PERIOD_NUMBERS = Collections.unmodifiableSet(Sets.newHashSet(INTER_PERIOD_NUMBER, BizModelErInitHelper.convertFieldName(INTER_PERIOD_NUMBER)));

    /**
     * Returns the converted form only when the number equals the DataTable resource type number;
     * any other value, including null, gets the raw constant.
     */
    public static String getInterPeriodNumber(String number) {
        if (Objects.equals(number, ResourceTypeEnum.DataTable.getNumber())) {
            return BizModelErInitHelper.convertFieldName(INTER_PERIOD_NUMBER);
        }
        return INTER_PERIOD_NUMBER;
    }

    /**
     * 年字段
     */
    private String yearNum;
    /**
     * 期间字段
     */
    private String periodNum;

    /**
     * 上一期-年度集合
     */
    private Set<String> priorYears = new HashSet<>(4);
    /**
     * 上一期-期间集合
     */
    private Set<String> priorPeriods = new HashSet<>(4);

    /**
     * 上年同期-年度集合
     */
    private Set<String> lastYears = new HashSet<>(4);
    /**
     * 上年同期-期间集合
     */
    private Set<String> lastPeriods = new HashSet<>(4);

    /**
     * 累计值-年度集合
     */
    private Set<String> ytdYears = new HashSet<>(4);
    /**
     * 累计值-期间集合
     */
    private Set<String> ytdPeriods = new HashSet<>(4);

    /**
     * 跨期动态字段匹配的过滤条件
     *
     * @param fieldNumber 字段编码
     * @return 过滤条件
     */
    public QFilter getQFilter(String fieldNumber, Object interPeriodDimType) {
        // Both arguments are required; a null for either fails with a business exception instead
        // of building a partial filter.
        if (fieldNumber == null || interPeriodDimType == null) {
            throw new KDBizException(ResManager.loadKDString("跨期字段参数不能为空，请检查数据。", "VirtualInterPeriod_1", "epm-epbs-business", new Object[0]));
        }
        // True only for the exact raw constant; any other field number, including the converted
        // spelling, makes both field names go through convertFieldName.
        boolean isMddx = INTER_PERIOD_NUMBER.equals(fieldNumber);
        String yearNum = isMddx ? this.getYearNum() : BizModelErInitHelper.convertFieldName(this.getYearNum());
        String periodNum = isMddx ? this.getPeriodNum() : BizModelErInitHelper.convertFieldName(this.getPeriodNum());
        QFilter filter = null;
        // Any cross-period type other than the three cases below leaves filter null, which reaches
        // the exception at the end.
        switch (CrossPeriodTypeEnum.getByValue(interPeriodDimType.toString())) {
            case PRIOR_PERIOD:
                // The two conditions are independent, so with years {Y1, Y2} and periods {P1, P2}
                // a row matches any of the four year/period pairs, not only matched pairs.
                filter = new QFilter(yearNum, "in", this.getPriorYears()).and(periodNum, "in", this.getPriorPeriods());
                break;
            case SAME_PERIOD_LAST_YEAR:
                filter = new QFilter(yearNum, "in", this.getLastYears()).and(periodNum, "in", this.getLastPeriods());
                break;
            case YTD:
                filter = new QFilter(yearNum, "in", this.getYtdYears()).and(periodNum, "in", this.getYtdPeriods());
                break;
            default:

        }
        if (filter == null) {
            throw new KDBizException(ResManager.loadKDString("跨期字段找不到过滤条件，请检查数据。", "VirtualInterPeriod_2", "epm-epbs-business", new Object[0]));
        }
        return filter;
    }


    public void addPriorYear(String year) {
        this.priorYears.add(year);
    }

    public void addPriorPeriod(String period) {
        this.priorPeriods.add(period);
    }

    public void addLastYear(String year) {
        this.lastYears.add(year);
    }

    public void addLastPeriod(String period) {
        this.lastPeriods.add(period);
    }

    public void addYtdYear(String year) {
        this.ytdYears.add(year);
    }

    /**
     * Year-to-date periods are added as a whole collection, while every other set is filled one
     * value at a time.
     */
    public void addAllYtdPeriod(Collection<String> periods) {
        this.ytdPeriods.addAll(periods);
    }

    /**
     * Returns the live set held by this object, so changes made through it affect filters built
     * later.
     */
    public Set<String> getPriorYears() {
        return priorYears;
    }

    public Set<String> getPriorPeriods() {
        return priorPeriods;
    }

    public Set<String> getLastYears() {
        return lastYears;
    }

    public Set<String> getLastPeriods() {
        return lastPeriods;
    }

    public Set<String> getYtdYears() {
        return ytdYears;
    }

    public Set<String> getYtdPeriods() {
        return ytdPeriods;
    }

    public String getYearNum() {
        return yearNum;
    }

    public void setYearNum(String yearNum) {
        this.yearNum = yearNum;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }
}
