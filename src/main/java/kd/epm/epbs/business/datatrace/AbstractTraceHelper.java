/*
 * Shared static helpers for looking up data traces. getStartTime turns the Period member and year
 * in a dimension map into a query start date. queryOlapTraceDetail passes that date to the OLAP
 * transaction-trace query, takes the first trace id returned and reads the matching emr_datatrace
 * log row. Both results are wrapped in OlapTraceLogResult, and fillTraceInfoFromLog copies the log
 * row's columns into a TraceInfo. The field-name constants must name columns that LOG_QUERY_FIELDS
 * loads, since readers use them on rows queried with that list.
 */
package kd.epm.epbs.business.datatrace;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfo;
import kd.epm.epbs.business.log.olap.OlapOpLogHelper;
import kd.epm.epbs.business.log.olap.OlapTraceResult;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DateTimeUtils;

abstract class AbstractTraceHelper {
	private static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(true, AbstractTraceHelper.class);

	/**
	 * Column list for every single-row read of emr_datatrace in these helpers; a getter on a
	 * column left out of this list reads from a row that never loaded it.
	 */
	protected static final String LOG_QUERY_FIELDS = "username,opname,opdesc,opdate,traceid,eventtype,eventsourceid";
	protected static final String LOG_FIELD_EVENT_TYPE = "eventtype";
	protected static final String LOG_FIELD_USERNAME = "username";
	protected static final String LOG_FIELD_OPNAME = "opname";
	protected static final String LOG_FIELD_OPDESC = "opdesc";
	protected static final String LOG_FIELD_OPDATE = "opdate";
	protected static final String LOG_FIELD_TRACE_ID = "traceid";
	protected static final String LOG_FIELD_EVENT_SOURCE_ID = "eventsourceid";

	protected AbstractTraceHelper() {
	}

	/**
	 * 获取追溯查询的开始时间
	 */
	protected static String getStartTime(long modelId, Map<String, String> dimMap, long periodView) {
		String period = dimMap.get(DimTypeEnum.Period.name());
		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
		if (epbsModelCache == null) {
			LOG.warn("getStartTime: model not found, modelId=" + modelId);
			return DateTimeUtils.format(new Date());
		}
		// A periodView of 0 means the model's default Period view is used to resolve the period
		// number.
		long viewId = periodView == 0
				? epbsModelCache.getDefaultView(DimTypeEnum.Period.name()).getId()
				: periodView;

		List<MemberBean> members = EpbsMemberCacheHelper.get(modelId, DimTypeEnum.Period.name())
				.getMembers(viewId, Collections.singletonList(period));
		// An unknown period number falls back to the current time as the start, the same as a
		// missing model.
		if (members.isEmpty()) {
			return DateTimeUtils.format(new Date());
		}
		List<DimensionBean> periodDims = epbsModelCache.getDimensionsByDimType(DimTypeEnum.Period);
		if (periodDims.isEmpty()) {
			LOG.warn("getStartTime: no Period dimension, modelId=" + modelId);
			return DateTimeUtils.format(new Date());
		}
		DimensionBean periodDimBean = periodDims.get(0);
		// Loads the base member behind the first matched period member; only its start month and
		// day are used, because the year comes from the dimension map.
		DynamicObject periodObj = BusinessDataServiceHelper.loadFromCache(periodDimBean.getDimType().getBaseMemberModel(),
				"startyear,startmonth,startday,endyear,endmonth,endday",
				new QFilter[]{new QFilter("id", "=", members.get(0).getBaseMemberBean().getId())}).values().stream().findFirst().orElse(null);
		Date startDate;
		if (periodObj == null) {
			LOG.warn("getStartTime: periodObj not found, modelId=" + modelId);
			startDate = new Date();
		} else {
			try {
				List<DimensionBean> yearDims = epbsModelCache.getDimensionsByDimType(DimTypeEnum.Year);
				if (yearDims.isEmpty()) {
					LOG.warn("getStartTime: no Year dimension, modelId=" + modelId);
					startDate = new Date();
				} else {
					String yearNum = yearDims.get(0).getNumber();
					// The year is the dimMap value stored under the number of the first Year
					// dimension; a missing or non-numeric value throws here and is caught below,
					// so the start becomes now.
					int year = Integer.parseInt(dimMap.get(yearNum));
					int startMonth = periodObj.getInt("startmonth");
					int startDay = periodObj.getInt("startday");
					startDate = calcDate(year, startMonth, startDay);
				}
			} catch (Exception e) {
				LOG.error("getStartTime: fallback to now, modelId=" + modelId, e);
				startDate = new Date();
			}
		}
		String queryDate = DateTimeUtils.format(startDate);
		Date now = new Date();
		// A start date later than now is replaced by January 1 of the current year, so the query
		// range never begins in the future.
		if (startDate.compareTo(now) > 0) {
			int queryYear = DateTimeUtils.getYear(now);
			Calendar calendar = Calendar.getInstance();
			calendar.set(queryYear, 0, 1);
			queryDate = DateTimeUtils.format(calendar.getTime());
		}
		return queryDate;
	}

	/**
	 * Feb 29 is clamped to Feb 28 in non-leap years because LocalDate.of throws on an invalid day;
	 * for year 2100, (2, 29) becomes (2, 28).
	 */
	protected static Date calcDate(int year, int month, int day) {
		if (month == 2 && day == 29 && !isLeapYear(year)) {
			day = 28;
		}
		LocalDate localDate = LocalDate.of(year, month, day);
		// The date is midnight in the JVM default time zone, so the same year, month and day can
		// map to different instants on servers in different zones.
		ZonedDateTime zonedDateTime = localDate.atStartOfDay(ZoneId.systemDefault());
		Instant instant = zonedDateTime.toInstant();
		return Date.from(instant);
	}

	protected static boolean isLeapYear(int year) {
		// Gregorian rule: divisible by 4 and not by 100, or divisible by 400; 2000 is a leap year,
		// 2100 is not.
		return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
	}

	// -- OLAP trace detail query --

	/**
	 * 根据维度组合从OLAP获取追溯详情，再查询对应的日志
	 */
	protected static OlapTraceLogResult queryOlapTraceDetail(long modelId, String cube, Map<String, String> dimMap, long periodView) {
		// 获取追溯开始时间
		String startTime = getStartTime(modelId, dimMap, periodView);
		// 通过olap获取追溯详情
		OlapTraceResult res = OlapOpLogHelper.queryTransactionTraceInfo(modelId, cube, dimMap, startTime, 1, "");
		// On an OLAP error or an empty result no log lookup is done and logInfo is null, so
		// callers must check getError before reading the log part.
		if (res.getError() != null || res.getInfoList().isEmpty()) {
			return new OlapTraceLogResult(res, null);
		}
		// Only the first returned entry's trace id is used to find the log row.
		long olapTraceId = ((TransactionTraceInfo) res.getInfoList().get(0)).getTraceId();
		// 从日志库获取追溯详情
		DynamicObject logInfo = queryLogInfoByTraceId(olapTraceId);
		return new OlapTraceLogResult(res, logInfo);
	}

	/**
	 * 根据olap追溯id直接查询日志
	 */
	protected static OlapTraceLogResult queryOlapTraceDetail(long olapTraceId) {
		// Here olapResult is null, so callers of this overload must not read getOlapResult.
		DynamicObject logInfo = queryLogInfoByTraceId(olapTraceId);
		return new OlapTraceLogResult(null, logInfo);
	}

	/**
	 * 从log库查询追溯详情
	 */
	protected static DynamicObject queryLogInfoByTraceId(long olapTraceId) {
		try {
			LogORM logORM = LogORM.create();
			// olaptraceid is matched as text, so the number is converted with String.valueOf
			// before comparing.
			QFilter qFilter = new QFilter("olaptraceid", "=", String.valueOf(olapTraceId));
			// At most one row is read; a query failure is logged and returns null, which callers
			// cannot tell apart from "not found".
			DynamicObjectCollection infos = logORM.query("emr_datatrace", LOG_QUERY_FIELDS, qFilter.toArray(), 1, 0);
			return infos.isEmpty() ? null : infos.get(0);
		} catch (Exception e) {
			LOG.error("queryLogInfoByTraceId failed, olapTraceId=" + olapTraceId, e);
			return null;
		}
	}

	/**
	 * 用log信息填充TraceInfo
	 */
	protected static void fillTraceInfoFromLog(TraceInfo traceInfo, DynamicObject logInfo) {
		// A null log row leaves every field of traceInfo as it was.
		if (logInfo == null) {
			return;
		}
		traceInfo.setOpUser(logInfo.getString(LOG_FIELD_USERNAME));
		traceInfo.setOpName(logInfo.getString(LOG_FIELD_OPNAME));
		traceInfo.setTraceDesc(logInfo.getString(LOG_FIELD_OPDESC));
		traceInfo.setOpDate(logInfo.getDate(LOG_FIELD_OPDATE));
		// traceid here is the request trace id stored in the log row, not the OLAP trace id; the
		// event type is not copied and must be set by the caller.
		traceInfo.setTraceId(logInfo.getString(LOG_FIELD_TRACE_ID));
		traceInfo.setObjectId(logInfo.getLong(LOG_FIELD_EVENT_SOURCE_ID));
	}

	// -- Inner class --

	/**
	 * 封装OLAP追溯结果与log追溯信息
	 */
	protected static class OlapTraceLogResult {
		/**
		 * Null when the result was built from a known OLAP trace id.
		 */
		private final OlapTraceResult olapResult;
		private final DynamicObject logInfo;

		OlapTraceLogResult(OlapTraceResult olapResult, DynamicObject logInfo) {
			this.olapResult = olapResult;
			this.logInfo = logInfo;
		}

		public OlapTraceResult getOlapResult() {
			return olapResult;
		}

		public DynamicObject getLogInfo() {
			return logInfo;
		}
	}
}
