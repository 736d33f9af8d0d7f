/*
 * Writes data-trace log rows and reads them back as TraceInfo objects. logDataTrace turns each
 * TraceInfoParam into a field map, then saveDataTraceLog inserts one emr_datatrace header per map
 * and one emr_datatrace_entry row per field and data id on a trace-log thread pool, so it returns
 * before anything is stored. The query methods use entry rows, read newest first, to find the last
 * log that touched a data id, fall back to a given add-log id, and convert the header row.
 * getOlapTraceInfo instead goes through the inherited OLAP trace lookup.
 */
package kd.epm.epbs.business.datatrace;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.datatrace.model.TraceInfo;
import kd.epm.epbs.business.datatrace.model.TraceInfoEntry;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.datatrace.model.TraceInfoSource;
import kd.epm.epbs.business.log.olap.OlapTraceResult;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.thread.define.EpbsThreadPoolDefEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * 提供追溯日志保存与追溯信息查询能力
 */
public class DataTraceHelper extends AbstractTraceHelper {

	// ==================== Public API ====================

	/**
	 * 保存追溯日志
	 *
	 * @param params 追溯事件参数
	 */
	public static void logDataTrace(List<TraceInfoParam> params) {
		List<Map<String, Object>> list = buildTraceInfoList(params);
		saveDataTraceLog(list);
	}

	// -- Log building --

	/**
	 * 组装追溯事件list数据
	 *
	 * @param params 追溯事件参数
	 */
	public static List<Map<String, Object>> buildTraceInfoList(List<TraceInfoParam> params) {
		// Null elements are skipped and the rest keep their order.
		return params.stream().filter(Objects::nonNull).map(DataTraceHelper::buildTraceInfo).collect(Collectors.toList());
	}

	/**
	 * 组装单个追溯事件数据
	 *
	 * @param e 追溯事件参数
	 */
	public static Map<String, Object> buildTraceInfo(TraceInfoParam e){
		Map<String, Object> item = new HashMap<>(16);
		// User name and trace id are filled here from the caller's request context when the param
		// leaves them null, before the insert moves to another thread.
		item.put("username", Optional.ofNullable(e.getUserName()).orElseGet(() -> RequestContext.get().getUserName()));
		item.put("opname", e.getOpName());
		if(e.getOpDesc() != null) {
			// opdesc is stored as JSON text; when absent the key is omitted and the save step
			// writes a single space instead.
			item.put("opdesc", JSONUtils.toJson(e.getOpDesc()));
		}
		item.put("opdate", Optional.ofNullable(e.getOpDate()).orElseGet(Date::new));
		item.put("traceid", Optional.ofNullable(e.getTraceId()).orElseGet(() -> RequestContext.get().getTraceId()));
		// Without an old id, the OLAP trace id comes from the param, then the current OLAP trace
		// id, else a single space.
		if(e.getOldId() == null) {
			item.put("olaptraceid", Optional.ofNullable(e.getOlapTraceId()).orElseGet(() -> OlapTraceServiceHelper.getOlapTraceId() == null ? " " : OlapTraceServiceHelper.getOlapTraceId().toString()));
		}else {
			LogORM logORM = LogORM.create();
			QFilter idFilter = new QFilter("id", "=", e.getOldId());
			// With an old id, the old header's olaptraceid is copied and that header is deleted
			// right away, during building, while the replacement is only inserted later; if the
			// old row is missing, no olaptraceid key is set and the save writes a single space.
			DynamicObjectCollection infos = logORM.query("emr_datatrace", "id,olaptraceid", idFilter.toArray(), 1, 0);
			if(!infos.isEmpty()) {
				item.put("olaptraceid", infos.get(0).getString("olaptraceid"));
				logORM.delete("emr_datatrace", new QFBuilder("id", "=", e.getOldId()).toArray());
			}
		}
		// getEventType must not be null; its type string is what getTraceInfo later maps back to
		// an EventTypeEnum.
		item.put("eventtype", e.getEventType().getType());
		item.put("eventsourceid", Optional.ofNullable(e.getSourceId()).orElseGet(() -> 0L));
		// May be null; entry rows are only created when this value is a Map of field name to a set
		// of data ids.
		item.put("fieldsMap", e.getUpdateFieldMap());
		// An explicit id is kept as the header id; otherwise saveDataTraceLog generates one.
		if(Objects.nonNull(e.getId())){
			item.put("id", e.getId());
		}
		return item;
	}

	// -- Log persistence --

	/**
	 * 保存追溯日志（异步添加）
	 *
	 * @param list 追溯事件参数
	 */
	@Deprecated
	public static void saveDataTraceLog(List<Map<String, Object>> list) {
		// Null or empty input inserts nothing.
		if (CollectionUtils.isEmpty(list)) {
			return;
		}
		// The insert runs later on the pool thread and reads the caller's list and maps then, so
		// they must not be changed after this call.
		ThreadPoolService.getInstance(EpbsThreadPoolDefEnum.EPBS_TRACE_LOG_POOLS).execute(() -> {
			List<DynamicObject> objects = new ArrayList<>(10);
			MainEntityType entityType = EntityMetadataCache.getDataEntityType("emr_datatrace");
			MainEntityType entryType = EntityMetadataCache.getDataEntityType("emr_datatrace_entry");
			List<DynamicObject> entries = new ArrayList<>(10);
			for (Map<String, Object> map : list) {
				DynamicObject dynamicObject = new DynamicObject(entityType);
				// The same id is stored as logid on every entry row built from this map, which is
				// how entry rows link back to their header.
				Object logId = map.getOrDefault("id", GlobalIdUtil.genGlobalLongId());
				dynamicObject.set("id", logId);
				dynamicObject.set("username", map.getOrDefault("username", RequestContext.get().getUserName()));
				dynamicObject.set("opname", map.getOrDefault("opname", " "));
				dynamicObject.set("opdesc", map.getOrDefault("opdesc", " "));
				dynamicObject.set("opdate", map.getOrDefault("opdate", new Date()));
				dynamicObject.set("traceid", map.getOrDefault("traceid", RequestContext.get().getTraceId()));
				dynamicObject.set("olaptraceid", map.getOrDefault("olaptraceid", " "));
				dynamicObject.set("eventtype", map.getOrDefault("eventtype", " "));
				dynamicObject.set("eventsourceid", map.getOrDefault("eventsourceid", 0L));
				objects.add(dynamicObject);
				Object fieldsMap = map.get("fieldsMap");
				if (fieldsMap instanceof Map) {
					// Each field yields one entry row per data id; for example {"amount": {11,
					// 12}} gives two rows with field amount and data ids 11 and 12.
					Map<String, Set<Long>> dataIdsByField = (Map) fieldsMap;
					for (Map.Entry<String, Set<Long>> entry : dataIdsByField.entrySet()) {
						Set<Long> dataIds = entry.getValue();
						for (Long dataId : dataIds) {
							addNewEntry(map, entry.getKey(), dataId, entryType, LongUtil.toLong(logId),entries);
						}
					}
				}
			}
			// All header rows go in one insert, then entry rows in a second insert only when there
			// are any.
			LogORM logORM = LogORM.create();
			logORM.insert(objects);
			if (!entries.isEmpty()) {
				LogORM entryLogORM = LogORM.create();
				entryLogORM.insert(entries);
			}
		});

	}

	/**
	 * Entry rows copy user, operation name and date from the header map and always get a
	 * single-space description, so readers can filter them by dataid and field and sort them by
	 * opdate.
	 */
	private static void addNewEntry(Map<String, Object> map, String field, Long dataId, MainEntityType entryType, long logId, List<DynamicObject> entries) {
		DynamicObject entry = new DynamicObject(entryType);
		entry.set("logid", logId);
		entry.set("username", map.getOrDefault("username", RequestContext.get().getUserName()));
		entry.set("opname", map.getOrDefault("opname", " "));
		entry.set("opdesc", " ");
		entry.set("opdate", map.getOrDefault("opdate", new Date()));
		entry.set("dataid", dataId);
		entry.set("field", field);
		entries.add(entry);
	}

	// -- Basic trace info query --

	/**
	 * 批量获取追溯信息
	 *
	 * @param addLogIdByDataId key：dataId,value：id
	 */
	public static Map<Long, TraceInfo> batchQueryTraceInfo(Map<Long, String> addLogIdByDataId) {
		LogORM logORM = LogORM.create();
		QFilter qFilter = new QFilter("dataid", "in", addLogIdByDataId.keySet());
		// All matching entry rows are read, newest opdate first, which the loop below depends on
		// to pick each data id's latest log.
		DynamicObjectCollection doc = logORM.query("emr_datatrace_entry", "logid,dataid", new QFilter[]{qFilter}, "opdate desc", Integer.MAX_VALUE, 0);
		Map<Long, TraceInfo> traceInfoMap = new HashMap<>();
		Map<Long, Long> updateMap = new HashMap<>(16);
		ListMultimap<Long, Long> multimap = ArrayListMultimap.create();
		for (DynamicObject object : doc) {
			// Rows come newest first, so the first entry row of each dataId is its last update.
			if (!updateMap.containsKey(object.getLong("dataId"))) {
				updateMap.put(object.getLong("dataId"), object.getLong("logid"));
				multimap.put(object.getLong("logid"), object.getLong("dataId"));
			}
		}
		// Log ids to load are each data id's latest update log plus the parsed add-log id of each
		// data id with no entry rows; for {5:"100", 6:"200"} where data id 5's newest entry has
		// logid 300, ids {300, 200} are loaded.
		Set<Long> logIdSet = new HashSet<>(multimap.keySet());
		for (Map.Entry<Long, String> entry : addLogIdByDataId.entrySet()) {
			if (!updateMap.containsKey(entry.getKey())) {
				logIdSet.add(Long.valueOf(entry.getValue()));
			}
		}
		QFilter logIdFilter = new QFilter("id", "in", logIdSet);
		// The row limit equals the number of distinct ids, enough for one header per id.
		DynamicObjectCollection infos = logORM.query("emr_datatrace", "id,username,opname,opdesc,opdate,traceid,eventtype,eventsourceid", logIdFilter.toArray(), logIdSet.size(), 0);
		if(!infos.isEmpty()) {
			Map<Long, DynamicObject> infoMap = new HashMap<>(infos.size());
			for (DynamicObject info : infos) {
				// putIfAbsent keeps the first row returned for each id.
				infoMap.putIfAbsent(info.getLong("id"), info);
			}
			for (Map.Entry<Long, String> entry : addLogIdByDataId.entrySet()) {
				if (updateMap.containsKey(entry.getKey())) {
					Long logId = updateMap.get(LongUtil.toLong(entry.getKey()));
					// Data ids whose header row is not found are left out of the result map rather
					// than mapped to null.
					if(infoMap.get(logId) != null) {
						traceInfoMap.put(entry.getKey(), getTraceInfo(infoMap.get(logId)));
					}
				} else {
					DynamicObject object = infoMap.get(LongUtil.toLong(entry.getValue()));
					if(object != null) {
						traceInfoMap.put(entry.getKey(), getTraceInfo(object));
					}
				}
			}
		}
		return traceInfoMap;
	}

	/**
	 * 获取最后更新属性追溯信息
	 *
	 * @param dataId     数据id
	 * @param addLogId   无更新记录时使用的日志id
	 * @param field      来源数据字段
	 */
	public static TraceInfo getRelationTraceInfo(long dataId, String addLogId, String field) {
		LogORM logORM = LogORM.create();
		// Reads the latest entry row for this dataId and field. If there is none, addLogId is parsed as
		// the log id of the add record.
		QFilter qFilter = new QFilter("dataid", "=",dataId).and("field", "=", field);
		// Only the newest entry row for this data id and field is needed.
		DynamicObjectCollection doc = logORM.query("emr_datatrace_entry","logid", new QFilter[]{qFilter}, "opdate desc", 1, 0);
		DynamicObject info = null;
		if (!doc.isEmpty()) {
			long id = doc.get(0).getLong("logid");
			QFilter idFilter = new QFilter("id", "=", id);
			DynamicObjectCollection infos = logORM.query("emr_datatrace", LOG_QUERY_FIELDS,idFilter.toArray(), 1, 0);
			if (!infos.isEmpty()) {
				info = infos.get(0);
			}
		} else {
			//新增操作，增加追溯对象
			QFilter idFilter = new QFilter("id", "=",LongUtil.toLong(addLogId));
			DynamicObjectCollection adds = logORM.query("emr_datatrace", LOG_QUERY_FIELDS, new QFilter[]{idFilter}, 1, 0);
			if(!adds.isEmpty()) {
				info = adds.get(0);
			}
		}
		if (info != null) {
			return getTraceInfo(info);
		}
		// Null when neither an update nor an add log row is found.
		return null;
	}

	/**
	 * 组装追溯信息
	 */
	private static TraceInfo getTraceInfo(DynamicObject info) {
		TraceInfo traceInfo = new TraceInfo();
		// The stored type string is mapped back to the enum that buildTraceInfo wrote with
		// getEventType().getType().
		traceInfo.setEventType(EventTypeEnum.getEventTypeEnumByType(info.getString(LOG_FIELD_EVENT_TYPE)));
		traceInfo.setTraceDesc(info.getString(LOG_FIELD_OPDESC));
		traceInfo.setOpDate(info.getDate(LOG_FIELD_OPDATE));
		traceInfo.setOpUser(info.getString(LOG_FIELD_USERNAME));
		traceInfo.setOpName(info.getString(LOG_FIELD_OPNAME));
		traceInfo.setTraceId(info.getString(LOG_FIELD_TRACE_ID));
		traceInfo.setObjectId(info.getLong(LOG_FIELD_EVENT_SOURCE_ID));
		return traceInfo;
	}

	/**
	 * 获取来源对象（id数组）
	 */
	public static List<TraceInfoSource> getTraceInfoSource(long logId) {
		QFilter logIdFilter = new QFilter("logid", "=", logId);
		LogORM logORM = LogORM.create();
		// Every source row of the log id is returned, in no set order.
		DynamicObjectCollection infos = logORM.query("emr_datatracesource", "sourceid", logIdFilter.toArray(), Integer.MAX_VALUE, 0);
		List<TraceInfoSource> sources = new ArrayList<>(10);
		for (DynamicObject info : infos) {
			sources.add(new TraceInfoSource(info.getLong("sourceid")));
		}
		return sources;
	}

	/**
	 * 获取来源分录
	 */
	public static List<TraceInfoEntry> getTraceInfoEntry(long logId) {
		QFilter logIdFilter = new QFilter("logid", "=", logId);
		LogORM logORM = LogORM.create();
		// Returns each data id recorded as an entry row of this log, with no ordering applied.
		DynamicObjectCollection infos = logORM.query("emr_datatrace_entry", "dataid", logIdFilter.toArray(), Integer.MAX_VALUE, 0);
		List<TraceInfoEntry> entries = new ArrayList<>(10);
		for (DynamicObject info : infos) {
			entries.add(new TraceInfoEntry(info.getLong("dataid")));
		}
		return entries;
	}

	// -- OLAP transaction trace --

	/**
	 * 通过olap获取追溯信息
	 */
	public static TraceInfo getOlapTraceInfo(long modelId, String cube, Map<String, String> dimMap, long periodView) {
		OlapTraceLogResult result = queryOlapTraceDetail(modelId, cube, dimMap, periodView);
		OlapTraceResult res = result.getOlapResult();
		// Any OLAP error becomes a KDBizException; an error containing "FuntionManager_200" gets
		// the localized upgrade message instead of the raw text.
		if (res.getError() != null) {
			if(res.getError().contains("FuntionManager_200")){
				throw new KDBizException(ResManager.loadKDString("请升级多维库到8.8.4以上，才支持追溯功能。","DataTraceHelper_0", "epm-epbs-business"));
			}
			throw new KDBizException(res.getError());
		}
		// When OLAP found no trace or no log row matched, an empty TraceInfo is returned rather
		// than null.
		TraceInfo traceInfo = new TraceInfo();

		DynamicObject logInfo = result.getLogInfo();
		if (logInfo != null) {
			// The event type is set here because fillTraceInfoFromLog does not copy it.
			traceInfo.setEventType(EventTypeEnum.getEventTypeEnumByType(logInfo.getString(LOG_FIELD_EVENT_TYPE)));
			fillTraceInfoFromLog(traceInfo, logInfo);
		}
		return traceInfo;
	}
}
