/*
 * Runs paged SQL queries against a relational table and returns the rows either as a list or as a
 * stream. The table is either the one behind a data model or one named directly in the request.
 * Both public entry points resolve a data source, check that the table exists and map lowercased
 * column names to data types, then pass everything to queryDataSet. queryDataSet turns the
 * request's selects, group, order, filters and having into SQL through the build helpers, matching
 * each field name against the lowercased column list and preferring an "f"-prefixed column. A
 * Guava cache keyed by the request session holds a reader whose total row count is reused by later
 * non-stream calls, so a count query runs only while no positive total is cached or when only a
 * count is wanted.
 */
package kd.epm.epbs.business.mservice.helper;

import com.google.common.cache.Cache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.FieldInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.BizTableRequest;
import kd.epm.epbs.business.mservice.bean.BizModelQueryResultReader;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.constant.epdm.EPDMConstant;
import kd.epm.epbs.common.database.AbsDataSource;
import kd.epm.epbs.common.database.ActiveDbDataSet;
import kd.epm.epbs.common.database.DbMetaDataUtils;
import kd.epm.epbs.common.database.DbQueryUtils;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.database.EpbsDataSourceFactory;
import kd.epm.epbs.common.database.ModelUtils;
import kd.epm.epbs.common.database.QFilterUtil;
import kd.epm.epbs.common.enums.form.EpdmDatamodelEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.StringUtils;

/**
 * All methods are static, and the only state kept between calls is the session cache that the
 * caller passes in.
 */
public class RDSQueryServiceHelper {

	/**
	 * Finds the data model by the model bean's data model id, then derives the link, route and
	 * data source from that model's id. Fails with DBQ_1002 when no selects are given or the model
	 * is unknown, and with ODS_1000 when no data source is obtained or the table is absent.
	 */
	public static BizResultDataSet queryRelationModel(Cache<String, BizModelQueryResultReader> sessionCache,
			BizDataModelRequest request, BizModelBean bizModel, boolean isStream) throws SQLException {
		if (CollectionUtils.isEmpty(request.getSelects())) {
			throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,
					ResManager.loadKDString("请设置查询字段列表。", "BizModelQueryServiceHelper_2", "epm-epbs-business"));
		}
		int total = 0;
		if (!isStream) {
			// A non-stream call reuses the total that an earlier page of the same session stored,
			// so a repeated page request can skip the count query.
			BizModelQueryResultReader reader = sessionCache.getIfPresent(request.getSession());
			if (null != reader) {
				total = reader.getTotal();
			}
		}
		Long dataModelId = bizModel.getDataModelId();

		QFilter qFilter = new QFilter("id", "=", dataModelId);
		DynamicObject modelObject = QueryServiceHelper.queryOne(EpdmDatamodelEnum.getFormId(),
				"id,number,table,type", new QFilter[]{ qFilter });
		boolean isEPMModel = true;
		// When the model is not in the first form, it is looked up in "epdm_dm". That lookup does
		// not fetch "table", so the table name is then resolved through ModelUtils instead of
		// being read from the record.
		if (null == modelObject) {
			modelObject = QueryServiceHelper.queryOne("epdm_dm",
					"id,number,type", new QFilter[]{ qFilter });
			isEPMModel = false;
		}
		if (modelObject == null) {
			throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, String.format(
					ResManager.loadKDString("不存在ID为%1$s的数据模型。", "BizModelQueryServiceHelper_3", "epm-epbs-business"),
					dataModelId));
		}
		String linkNumber = EPDMConstant.getDatabaseLink(modelObject.getLong("id"));
		String dbRoute = EPDMConstant.getDBRoute().getRouteKey();
		DynamicObject cfg = EPDMConstant.getLink(linkNumber, true, true);
		AbsDataSource ds = DbQueryUtils.getDataSource(cfg, dbRoute);
		if (null == ds) {
			throw new EpbsDBException(DataEngineErrorCode.ODS_1000,
					String.format(
							ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "BizModelQueryServiceHelper_4",
									"epm-epbs-business"),
							cfg.get("name"), cfg.get("number")));
		}
		String table ;
		if (isEPMModel) {
			table = EpdmDatamodelEnum.table.getString(modelObject);
		}else{
			table = ModelUtils.getTableFormModel(modelObject,ds);
		}
		table = DbQueryUtils.lowTable(table);
		if (!ds.tableExists(table, null)) {
			throw new EpbsDBException(DataEngineErrorCode.ODS_1000, String.format(ResManager
					.loadKDString("“%s”表/视图在当前连接配置中不存在。", "BizModelQueryServiceHelper_5", "epm-epbs-business"),
					table));
		}
		// Keys are lowercased with Locale.ROOT to match the lowercased column list from
		// getColumns. If no field info comes back, the mapping stays null and is passed on as
		// null.
		List<FieldInfo> fieldInfos = DbMetaDataUtils.fieldInfoList(ds, table);
		Map<String, DataType> typeMapping = null;
		if (null != fieldInfos) {
			typeMapping = new HashMap<>(fieldInfos.size());
			for (FieldInfo fieldInfo : fieldInfos) {
				typeMapping.put(fieldInfo.getFieldName().toLowerCase(Locale.ROOT),
						DataType.fromSqlType(fieldInfo.getJDBCDataType()));
			}
		}
		// For each selected metric dimension, adds a filter excluding both 0 and null. For
		// example, selecting metric "amount" adds "amount != 0 AND amount != null" to the
		// request's own filter list, so the request object is changed.
		if(null != request.getMddCfg() && request.getMddCfg().isExcludeNullOrDefault()){
			Set<String> selectColumns = new HashSet<>(request.getSelects().size());
			request.getSelects().forEach(selectField -> selectColumns.add(selectField.getName()));
			Collection<IBizModelDim> bizModelDimCollection = bizModel.getBizModelDimCollection();
			for (IBizModelDim bizModelDim : bizModelDimCollection) {
				if(bizModelDim.isMetric() && selectColumns.contains(bizModelDim.getNumber())){
					request.getFilters().add(new QFilter(bizModelDim.getNumber(),"!=",0).and(bizModelDim.getNumber(),"!=",null));
				}
			}
		}
		return queryDataSet(sessionCache, request, ds, table, total, getColumns(ds, table), isStream, typeMapping);
	}

	/**
	 * Queries a table named in the request rather than one found through a model. Unlike
	 * queryRelationModel, empty selects are allowed and are expanded to every column.
	 */
	public static BizResultDataSet queryTable(Cache<String, BizModelQueryResultReader> sessionCache,
			BizTableRequest request, boolean isStream) throws SQLException {
		int total = 0;
		if (!isStream) {
			BizModelQueryResultReader reader = sessionCache.getIfPresent(request.getSession());
			if (null != reader) {
				total = reader.getTotal();
			}
		}

		AbsDataSource ds ;
		// A link number selects a configured link plus the request's route. Without a link, the
		// data source comes straight from the route.
		if(!StringUtils.isEmpty(request.getLink())){
			DynamicObject cfg = EPDMConstant.getLink(request.getLink(), true, true);
			ds = DbQueryUtils.getDataSource(cfg, request.getDbRout());
		}else{
			ds = EpbsDataSourceFactory.getDataSource(request.getDbRout(),false);
		}
		if (null == ds) {
			throw new EpbsDBException(DataEngineErrorCode.ODS_1000,
					String.format(
							ResManager.loadKDString("数据源“%1$s”（%2$s），获取数据链接失败。", "BizModelQueryServiceHelper_4",
									"epm-epbs-business"),
							request.getDbRout(), request.getLink()));
		}
		String table = request.getTable();
		table = DbQueryUtils.lowTable(table);
		// The name is normalized through lowTable before the empty check, so the error message
		// shows the normalized name.
		if (StringUtils.isEmpty(table) || !ds.tableExists(table, null)) {
			throw new EpbsDBException(DataEngineErrorCode.ODS_1000, String.format(ResManager
					.loadKDString("“%s”表/视图在当前连接配置中不存在。", "BizModelQueryServiceHelper_5", "epm-epbs-business"),
					table));
		}

		List<String> columns = getColumns(ds, table);
		// Each column becomes a select whose name and alias are the same lowercased column, e.g.
		// "fid" selected as "fid".
		if (CollectionUtils.isEmpty(request.getSelects())) {
			request.setSelects(new ArrayList<>(8));
			for (String col : columns) {
				request.getSelects().add(new BizDataModelRequest.SelectField(col, col));
			}
		}

		List<FieldInfo> fieldInfos = DbMetaDataUtils.fieldInfoList(ds, table);
		Map<String, DataType> typeMapping = null;
		if (null != fieldInfos) {
			typeMapping = new HashMap<>(fieldInfos.size());
			for (FieldInfo fieldInfo : fieldInfos) {
				typeMapping.put(fieldInfo.getFieldName().toLowerCase(Locale.ROOT),
						DataType.fromSqlType(fieldInfo.getJDBCDataType()));
			}
		}

		return queryDataSet(sessionCache, request, ds, table, total, columns, isStream, typeMapping);
	}

	/**
	 * Renders one filter as SQL text and appends its bind values to params in placeholder order.
	 * Because of this, all conditions of one query must share the same list and be rendered in the
	 * order they appear in the SQL.
	 */
	protected static String buildCondition(QFilter filter, List<Object> params, final Map<String, DataType> typeMapping) {
		return QFilterUtil.toString(true,filter,params, typeMapping);
	}

	/**
	 * Returns the table's column names lowercased with Locale.ROOT. Every later field lookup
	 * compares lowercased names against this list.
	 */
	protected static List<String> getColumns(AbsDataSource ds, String table) {
		List<String> columnList = DbMetaDataUtils.columnList(ds, table);
		List<String> columns = new ArrayList<>(columnList.size());
		columnList.forEach(column -> columns.add(column.toLowerCase(Locale.ROOT)));
		return columns;
	}

	/**
	 * Builds and runs the final SELECT. With a group list it builds a grouped query whose select
	 * list is the group fields plus aggregates; otherwise it builds a plain column list. It may
	 * also run a count query and store its total in the session cache before fetching rows.
	 */
	protected static BizResultDataSet queryDataSet(Cache<String, BizModelQueryResultReader> sessionCache,
			BizDataModelRequest request, AbsDataSource ds, String table, int total, List<String> cols, boolean isStream, final Map<String, DataType> typeMapping) {
		// When the table has an "fid" column, an "id" select is added unless the request ignores
		// ids or already has one. It then resolves to "fid" through the "f" prefix rule.
		if (!request.isIgnoreId() && !request.hasId() && QFilterUtil.contains(cols, "fid")) { // 存在内码，默认添加id
			request.getSelects().add(new BizDataModelRequest.SelectField("id", "id"));
		}
		// In stream mode the page size is raised to the requested top, e.g. top 5000 with page
		// size 1000 becomes page size 5000.
		if (isStream && request.getTop() > request.getPager().getPageSize()) {
			request.getPager().setPageSize(request.getTop());
		}
		if (isStream) { // 流读取模不不需要再次查询记录数。
			request.setNeedCount(false);
		}

		// 查询
		StringJoiner groupFields = buildGroupFields(request, cols);

		String orderBy = buildOrderFields(request, cols).toString();
		boolean defOrderBy = false;
		// Without a requested order, paging is made deterministic by ordering on the first primary
		// key column, if the table has one. defOrderBy remembers that this order was not
		// requested.
		if (StringUtils.isEmpty(request.getOrderBy())) {
			List<String> primaryKeys = DbQueryUtils.getPrimaryKeys(ds, table);
			if (!CollectionUtils.isEmpty(primaryKeys)) {
				orderBy = " ORDER BY " + primaryKeys.get(0);
				defOrderBy = true;
			}
		} else if (!orderBy.trim().toUpperCase(Locale.ROOT).startsWith("ORDER BY")) {
			orderBy = " ORDER BY " + orderBy;
		}

		StringBuilder condition = new StringBuilder();
		List<Object> linkedParams = new LinkedList<>();
		if (!CollectionUtils.isEmpty(request.getFilters())) {
			// Filters are converted against the table columns first, and then each is wrapped in
			// parentheses and joined by AND. For example, two filters give " WHERE (a) AND (b)",
			// so an OR inside one filter cannot leak into the other.
			QFilterUtil.toDbQFilters(request.getFilters(), cols, typeMapping);
			for (QFilter filter : request.getFilters()) {
				String cc = buildCondition(filter, linkedParams, typeMapping);
				if (condition.length() == 0) {
					condition.append(" WHERE (").append(cc).append(")");
				} else {
					condition.append(" AND (").append(cc).append(")");
				}
			}
		}

		Object[] params = null;
		if (!linkedParams.isEmpty()) {
			params = new Object[linkedParams.size()];
			int i = 0;
			for (Object o : linkedParams) {
				params[i++] = o;
			}
		}

		String sql;
		if (groupFields.length() > 0) {
			StringBuilder funcFields = buildFuncFields(request, cols);
			if (funcFields.length() < 1) {
				throw new EpbsDBException(DataEngineErrorCode.RDS_1000,
						ResManager.loadKDString("请正确设置聚合字段函数和字段名称。", "RDSQueryServiceHelper_1",
								"epm-epbs-business"));
			}

			String groupBy = " GROUP BY " + groupFields;
			// The default primary key order is dropped for a grouped query, since that key column
			// is not among the grouped or aggregated outputs.
			if (defOrderBy) {
				orderBy = "";
			}

			StringBuilder having = new StringBuilder();
			if (!CollectionUtils.isEmpty(request.getHaving())) {
				// Having filters may refer to table columns and to select aliases. This includes
				// aliases that buildFuncFields has just defaulted, because that call runs before
				// this list is built.
				List<String> columns = new ArrayList<>(cols);
				for (BizDataModelRequest.SelectField f : request.getSelects()) {
					columns.add(f.getAlias());
				}
				QFilterUtil.toDbQFilters(request.getHaving(), columns, typeMapping);
				for (QFilter filter : request.getHaving()) {
					String cc = buildCondition(filter, linkedParams, typeMapping);
					if (having.length() == 0) {
						having.append(" HAVING ").append(cc);
					} else {
						having.append(" AND (").append(cc).append(")");
					}
				}
				groupBy += having;
				// Having values are appended after the WHERE values in the same list, so the array
				// is rebuilt to hold both in SQL text order.
				params = linkedParams.isEmpty() ? null : linkedParams.toArray();
			}

			sql = DbQueryUtils.buildSelectSQl(ds, table, groupFields + "," + funcFields, condition.toString(), groupBy, orderBy,
					request.getPager().getPageSize(), request.getPager().getCurrPage(),"");

			// A count runs only when one is needed and either no positive total is cached or only
			// the count is wanted. The reader is cached before counting, and a total is stored
			// only when the count is positive.
			if (request.isNeedCount() && (total < 1 || request.isCountOnly())) {
				String countSql = DbQueryUtils.buildCountSQl(ds, table, groupFields + "," + funcFields, condition.toString(), groupBy,"");
				BizModelQueryResultReader resultReader = new BizModelQueryResultReader(null);
				sessionCache.put(request.session(),resultReader);
				int count = DbQueryUtils.count(ds, countSql, params, true);
				if (count > 0) {
					resultReader.setTotal(count);
				}
			}
		} else {
			StringJoiner selectFields = new StringJoiner(",");
			Map<String, Integer> keyMap = new HashMap<>(8);
			for (BizDataModelRequest.SelectField f : request.getSelects()) {
				if (null == f || StringUtils.isEmpty(f.getName())) {
					continue;
				}
				// The "f"-prefixed column wins over the plain name, e.g. name "Amount" becomes
				// "famount" when that column exists and "amount" otherwise.
				String field = f.getName().trim().toLowerCase(Locale.ROOT);
				// 优先匹配维度f字段列。
				String fField = "f" + field;
				if (QFilterUtil.contains(cols, fField)) {
					field = fField;
				}

				if (QFilterUtil.contains(cols, field)) {
					// The first use of a column is selected bare. Later uses of the same column
					// get "AS alias", and a non-empty alias must pass isIdentifier because it is
					// pasted into the SQL text.
					if(keyMap.containsKey(field)){
						if (!StringUtils.isEmpty(f.getAlias()) && !isIdentifier(f.getAlias())) {
							throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, String.format(ResManager.loadKDString(
									"“%s”字段在当前模型中不存在。", "BizModelQueryServiceHelper_6", "epm-epbs-business"), f.getAlias()));
						}
						selectFields.add(field + " AS "+ f.getAlias());
					}else{
						selectFields.add(field);
						keyMap.put(field,1);
					}
				} else {
					throw new EpbsDBException(DataEngineErrorCode.DBQ_1002, String.format(ResManager.loadKDString(
							"“%s”字段在当前模型中不存在。", "BizModelQueryServiceHelper_6", "epm-epbs-business"), f.getName()));
				}
			}
			sql = DbQueryUtils.buildSelectSQl(ds, table, selectFields.toString(), condition.toString(), null, orderBy,
					request.getPager().getPageSize(), request.getPager().getCurrPage(),"");
			if (request.isNeedCount() && (total < 1 || request.isCountOnly())) {
				String countSql = DbQueryUtils.buildCountSQl(ds, table, selectFields.toString(), condition.toString(), null,"");
				BizModelQueryResultReader resultReader = new BizModelQueryResultReader(null);
				if (!isStream) {
					sessionCache.put(request.session(),resultReader);
				}
				int count = DbQueryUtils.count(ds, countSql, params, true);
				if (count > 0) {
					resultReader.setTotal(count);
				}
			}
		}

		// A count-only request returns an empty result. The count it needed is already held in the
		// cached reader.
		if (request.isCountOnly()) {
			return new BizResultDataSet(null, new ArrayList<>(1));
		}

		if (isStream) {
			return queryStream(request, ds, table, sql, params);
		} else {
			// The reader may be absent when no count ran and nothing was cached for the session.
			// queryList then skips updating the total.
			return queryList(sessionCache.getIfPresent(request.session()), request, ds, sql, params);
		}
	}

	/**
	 * Builds the aggregate select list. Each "count" select becomes COUNT(1) AS alias, with the
	 * alias defaulting to "f"+name or "f_sys_count" and written back onto the select. Other
	 * selects with a function and a known column become func(column) AS alias. For example, name
	 * "amount" with func "sum" and column "famount" gives " sum(famount) AS famount". Selects
	 * without a function or with an unknown column are skipped.
	 */
	protected static StringBuilder buildFuncFields(BizDataModelRequest request, List<String> cols) {
		StringBuilder funcFields = new StringBuilder();
		for (BizDataModelRequest.SelectField f : request.getSelects()) {
			if (null == f) {
				continue;
			}
			if ("count".equalsIgnoreCase(f.getFunc())) {
				String field;
				if (!StringUtils.isEmpty(f.getName())) {
					field = "f" + f.getName().trim().toLowerCase(Locale.ROOT);
				} else {
					field = "f_sys_count";
				}
				if (StringUtils.isEmpty(f.getAlias())) {
					f.setAlias(field);
				}
				if (!isIdentifier(f.getAlias())) {
					throw new EpbsDBException(DataEngineErrorCode.RDS_1000,
							ResManager.loadKDString("请正确设置聚合字段函数和字段名称。", "RDSQueryServiceHelper_1",
									"epm-epbs-business"));
				}
				if (funcFields.length() == 0) {
					funcFields.append(" COUNT(1) AS ").append(f.getAlias());
				} else {
					funcFields.append(",").append(" COUNT(1) AS ").append(f.getAlias());
				}
			} else if (!StringUtils.isEmpty(f.getName())) {
				String field = f.getName().trim().toLowerCase(Locale.ROOT);
				String fField = "f" + field;
				if (QFilterUtil.contains(cols, fField)) {
					field = fField;
				}
				if (QFilterUtil.contains(cols, field) && !StringUtils.isEmpty(f.getFunc())) {
					String alias = f.getAlias();
					if (StringUtils.isEmpty(alias)) {
						alias = field;
					}
					// The function name and alias are pasted into the SQL text, so both must
					// consist only of identifier characters.
					if (!isIdentifier(f.getFunc().trim()) || !isIdentifier(alias)) {
						throw new EpbsDBException(DataEngineErrorCode.RDS_1000,
								ResManager.loadKDString("请正确设置聚合字段函数和字段名称。", "RDSQueryServiceHelper_1",
										"epm-epbs-business"));
					}
					if (funcFields.length() == 0) {
						funcFields.append(" ").append(f.getFunc()).append("(").append(field).append(") AS ")
								.append(alias);
					} else {
						funcFields.append(", ").append(f.getFunc()).append("(").append(field).append(") AS ").append(alias);
					}
				}
			}
		}
		return funcFields;
	}

	/**
	 * Accepts a non-empty name made only of letters, digits and '_'. Character.isLetterOrDigit
	 * also accepts non-Latin letters. A dot, space or parenthesis makes it return false.
	 */
	private static boolean isIdentifier(String name) {
		if (StringUtils.isEmpty(name)) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits the group string on commas and skips empty pieces, so "a,,b" gives two fields. Each
	 * piece resolves to its "f"-prefixed column if present, else the plain column; otherwise it
	 * fails with the piece as written.
	 */
	protected static StringJoiner buildGroupFields(BizDataModelRequest request, List<String> cols) {
		StringJoiner groupFields = new StringJoiner(",");
		if (!StringUtils.isEmpty(request.getGroup())) {
			String[] split = request.getGroup().split(",");
			for (String f : split) {
				if (!StringUtils.isEmpty(f)) {
					String field = f.trim().toLowerCase(Locale.ROOT);
					String fField = "f" + field;
					if (QFilterUtil.contains(cols, fField)) {
						groupFields.add(fField);
					} else if (QFilterUtil.contains(cols, field)) {
						groupFields.add(field);
					} else {
						throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,
								String.format(ResManager.loadKDString("“%s”字段在当前模型中不存在。",
										"BizModelQueryServiceHelper_6", "epm-epbs-business"), f));
					}
				}
			}
		}
		return groupFields;
	}

	/**
	 * Each comma-separated item is a field optionally followed, after its first space, by a
	 * direction. For example, "Amount desc,id" becomes "famount DESC,fid ASC" when both "f"
	 * columns exist.
	 */
	protected static StringJoiner buildOrderFields(BizDataModelRequest request, List<String> cols) {
		StringJoiner orderFields = new StringJoiner(",");
		if (!StringUtils.isEmpty(request.getOrderBy())) {
			String[] split = request.getOrderBy().split(",");
			for (String f : split) {
				if (!StringUtils.isEmpty(f)) {
					String field = f.trim();
					int pos = field.indexOf(" ");
					String sort = " ASC";
					if (pos > 0) {
						// only ASC/DESC are accepted as sort direction
						String direction = field.substring(pos).trim();
						field = field.substring(0, pos).toLowerCase(Locale.ROOT);
						// Any direction other than a case-insensitive DESC falls back to ASC, so
						// only those two keywords ever reach the SQL.
						sort = "DESC".equalsIgnoreCase(direction) ? " DESC" : " ASC";
					} else {
						field = field.toLowerCase(Locale.ROOT);
					}
					String fField = "f" + field;
					if (QFilterUtil.contains(cols, fField.trim())) {
						orderFields.add(fField + sort);
					} else if (QFilterUtil.contains(cols, field.trim())) {
						orderFields.add(field + sort);
					} else {
						throw new EpbsDBException(DataEngineErrorCode.DBQ_1002,
								String.format(ResManager.loadKDString("“%s”字段在当前模型中不存在。",
										"BizModelQueryServiceHelper_6", "epm-epbs-business"), f));
					}
				}
			}
		}
		return orderFields;
	}

	/**
	 * Returns null when no DataSet comes back. A table request builds its row metadata from the
	 * table itself, while a model request uses its own select metadata.
	 */
	protected static BizResultDataSet queryStream(BizDataModelRequest request, AbsDataSource ds, String table, String sql,
			Object[] params) {
		DataSet dataSet = DbQueryUtils.queryBizResultDataSet(ds, sql, params);
		if (null == dataSet) {
			return null;
		}

		if (request instanceof BizTableRequest) {
			// For an ActiveDbDataSet, the result is built from its live connection, statement and
			// result set rather than from the DataSet wrapper.
			if (dataSet instanceof ActiveDbDataSet) {
				ActiveDbDataSet activeDbDataSet = (ActiveDbDataSet) dataSet;
				return new BizResultDataSet(activeDbDataSet.getConn(), activeDbDataSet.getStmt(),
						activeDbDataSet.getRs(), request.buildRowMeta(ds, table));

			} else {
				return new BizResultDataSet(dataSet, request.buildRowMeta(ds, table));
			}
		}

		if (dataSet instanceof ActiveDbDataSet) {
			ActiveDbDataSet activeDbDataSet = (ActiveDbDataSet) dataSet;
			return new BizResultDataSet(activeDbDataSet.getConn(), activeDbDataSet.getStmt(), activeDbDataSet.getRs(),
					request.buildRowMeta());

		} else {
			return new BizResultDataSet(dataSet, request.buildRowMeta());
		}

	}

	/**
	 * Loads every row of the page into maps. Rows found with a zero total set the total to the row
	 * count of this page, e.g. 20 rows give 20, and an empty page resets the total to 0.
	 */
	protected static BizResultDataSet queryList(BizModelQueryResultReader reader, BizDataModelRequest request, AbsDataSource ds, String sql,
			Object[] params) {
		List<Map<String, Object>> mapList = DbQueryUtils.select(ds, sql, params);
		if (null != reader) {
			if (CollectionUtils.isNotEmpty(mapList)) {
				if (reader.getTotal() == 0) {
					reader.setTotal(mapList.size());
				}
			} else {
				reader.setTotal(0);
			}
		}

		// A table request describes its columns through the select fields as a map, while a model
		// request uses its row metadata.
		if (request instanceof BizTableRequest) {
			return new BizResultDataSet(mapList, request.toMapSelectField());

		}
		return new BizResultDataSet(request.buildRowMeta(), mapList);
	}

}
