/*
 * Holds query rows in memory behind a one-based cursor: position 0 is before the first row, k
 * points at rows[k-1], and numRows+1 is past the end. populate and populates fill the rows from an
 * OLAP reader and drop rows by the null, number, validation and lazy-filter rules. makeup builds
 * rows from the Cartesian product of filter members, each with an empty measure. merger and
 * mergerReduce append rows of another set. The asMap and getValid helpers walk the rows and reset
 * the cursor to before-first, so any position a caller held is lost.
 */
package kd.epm.epbs.business.olap.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.olap.SQLBuilder;
import kd.epm.epbs.business.olap.exception.MDQueryException;
import kd.epm.epbs.business.olap.util.CartesianUtil;
import kd.epm.epbs.common.util.DateTimeUtils;

/**
 * 格式化查询结果
 */
public class MDResultSet implements IMDResultSet, Serializable {
	/**
	 * One-based: 0 is before the first row and numRows+1 is past the last; the typed getters read
	 * rows[cursorPos-1].
	 */
	private int cursorPos = 0;
	/**
	 * Each fill and merge method keeps this equal to rows.length, but close clears rows and leaves
	 * this count as it was.
	 */
	private int numRows = 0;
	private Row[] rows;

	private MDResultSetMetaData metaData;
	/**
	 * The asMap variants and getValidDim use this name to tell the value column from the dimension
	 * columns.
	 */
	private String measure; //指标列：单指标

	/** 多指标 */
	private List<String> measures; // 多指标列
	/**
	 * The same map is passed to every Row this set builds; MemberMeta keys compare by string form,
	 * so equal member texts share one entry.
	 */
	private Map<MemberMeta, MemberMeta> memberMetaDic = new HashMap<MemberMeta, MemberMeta>();

	@Override
	public boolean next() {
		// Any position from before-first to past-last is accepted; once past the end internalNext
		// keeps returning false, so extra calls do not throw.
		if (this.cursorPos >= 0 && this.cursorPos <= this.numRows + 1) {
			return internalNext();
		}
		throw new MDQueryException("Invalid Cursor position");
	}

	protected boolean internalNext() {
		boolean flag;
		flag = false;
		// With 2 rows: 0 to 1 returns true, 1 to 2 returns true, 2 to 3 returns false, and later
		// calls stay at 3 and return false.
		if (cursorPos < numRows) {
			cursorPos++;
			flag = true;
		} else if (cursorPos == numRows) {
			cursorPos++;
			flag = false;
		}
		return flag;
	}

	@Override
	public void beforeFirst() {
		this.cursorPos = 0;
	}

	/*
	 * 多维查询
	 * 使用CellWriter的格式
	 */
	@Override
	public void populate(CellSetResultSet rs) {
		// Each reader row carries the measure in values[0] and the dimension members in values[1]
		// onward.
		List<String> list = rs.getMetaData();
		this.metaData = new MDResultSetMetaData();
		list.forEach(c -> {
			this.metaData.addColumnMeta(c);
		});
		this.measure = rs.getMeasure();
		List<Row> resultRows = new ArrayList<>(10);
		// One buffer is refilled for every reader row; rows receive its elements, not the array,
		// so refilling does not change rows already built.
		Object[] values = new Object[rs.getMetaData().size()];
		int size;
		boolean isNotEmptyLazyFilter = !rs.getLazyFilters().isEmpty();
		while (rs.getOlapDataReader().next()) {
			rs.getOlapDataReader().getValues(values);
			// Null measures are kept only when includeNull is set; with onlyNumber, any non-Number
			// measure drops the row.
			if (values[0] == null && !rs.isIncludeNull()) {
				continue;
			}
			Object first = values[0];
			if (first != null && rs.isOnlyNumber()) {
				if (!isNumber(first)) {
					continue;
				}
			}
			Row row = new Row(metaData, memberMetaDic);
			size = values.length;
			for (int i = 1; i < size; i++) {
				row.addColumnValue(values[i]);
			}
			Object value = values[0];
			if(value instanceof String){
				// Strings that start with /OADate are turned into date text by DateTimeUtils
				// before they are stored as the measure.
				if(String.valueOf(value).startsWith("/OADate")){
					value = DateTimeUtils.formatDateToUTC(String.valueOf(value));
				}
			}
			// 单指标返回首列
			row.addMeasureValue(value);
			// 未通过校验的行排除
			if(!isValidated(rs.getModelNum(), row,rs.getDataChecker())){
				continue;
			}

			// A row survives only if every lazy-filter column has at least one filter that accepts
			// its string value: AND across columns, OR within one column's list.
			if (isNotEmptyLazyFilter) {
				Row filterRow = row;
				if (!rs.getLazyFilters().entrySet().stream().allMatch(entry -> {
					return entry.getValue().stream().anyMatch(f -> {
						return f.filter(filterRow.getString(entry.getKey()));
					});
				})) {
					continue;
				}
			}

			resultRows.add(row);
		}
		// The cursor is not reset here, so a caller should start from beforeFirst.
		this.rows = resultRows.toArray(new Row[0]);
		this.numRows = resultRows.size();
	}

	/*
	 * 非多维查询
	 */
	@Override
	public void makeup(SQLBuilder sql,List<String> carsdim) {
		// Columns are the select fields followed by every measure, but each built row gets only
		// one measure value.
		List<String> list = new ArrayList<>();

		List<String> dims = Arrays.asList(sql.getSelectField());
		list.addAll(dims);
		list.addAll(Arrays.asList(sql.getMeasures()));

		this.metaData = new MDResultSetMetaData();
		list.forEach(c -> {
			this.metaData.addColumnMeta(c);
		});
		this.measure = sql.getMeasures()[0];
		this.measures = Arrays.asList(sql.getMeasures());
		List<Row> makerows = new ArrayList<>(10);

		HashMap<String, String[]> map = new HashMap<>();
		// Dimensions listed in carsdim keep all their filter members; any other filtered dimension
		// keeps only its first member, so it adds a single value to each combination.
		sql.getFilters().forEach(f->{
			if(carsdim.contains(f.p1)){
				map.put(f.p1, f.p2);
			}else {
				map.put(f.p1, new String[]{f.p2[0]});
			}

		});
		// This runs before the product is built, so any members it adds to map join the
		// combinations.
		addAllMembers(dims,map, sql.getCubecatalog());

		List<String[]> mems = new ArrayList<>(dims.size());
		for(String dim : dims){
			mems.add(map.get(dim));
		}
		// One row per combination in dims order: A={a1,a2} and B={b1} give rows (a1,b1) and
		// (a2,b1), each with an empty-string measure.
		List<List<String>> result = CartesianUtil.cartesianProduct(mems.toArray(new String[mems.size()][]));
		result.forEach(r->{
			Row row = new Row(metaData, memberMetaDic);
			r.forEach(row::addColumnValue);
			row.addMeasureValue("");
			makerows.add(row);
		});
		this.rows = makerows.toArray(new Row[0]);
		this.numRows = makerows.size();
	}
	/**
	 * Leaves map unchanged here, so makeup builds rows only from the filter members.
	 */
	@Override
	public void addAllMembers(List<String> dims, HashMap<String, String[]> map,String cubeNum) {

	}

	/**
	 * True only for Number instances; null returns false.
	 */
	private boolean isNumber(Object obj){
		if(null != obj){
			if(obj instanceof Number){
				return true;
			}
		}
		return false;


	}

	/*
	 * 合并查询结果
	 * 不去重
	 */
	@Override
	public void merger(IMDResultSet rs) {
		// Appends every row of rs after this set's rows and removes no duplicates; the array is
		// sized from rs.getFetchSize, so 3 own rows plus 2 gives 5.
		if(null == rs || rs.isEmpty()) return;

		int rsSize = rs.getFetchSize();
		if(rows == null) {
			rows = new Row[0];
		}

		int size = rows.length + rsSize;
		//先分配好内存, 再合并
		Row[] mergerRows = new Row[size];
		System.arraycopy(rows, 0, mergerRows, 0, rows.length);
		int from = rows.length;
		// rs is rewound so its rows are read from the start, and it is left past its last row;
		// this set's own cursor does not move.
		rs.beforeFirst();
		while (rs.next()) {
			mergerRows[from++] = rs.getRow();
		}
		rows = mergerRows;
		numRows = rows.length;
	}

	@Override
	public void mergerReduce(IMDResultSet rs) {
		// Only dimension keys that this set lacks are added: with own key A|X and other keys A|X
		// and B|X, one row B,X is appended with the other set's measure value.
		Map<String, Object> selfMap = this.asMap();
		Map<String, Object> otherMap = rs.asMap();

		otherMap.keySet().removeAll(selfMap.keySet());

		if(otherMap.isEmpty()) return;

		int size = rows.length + otherMap.size();
		//先分配好内存, 再合并
		Row[] mergerRows = new Row[size];

		System.arraycopy(rows, 0, mergerRows, 0, rows.length);

		int from = rows.length;
		for(Map.Entry<String, Object> entry : otherMap.entrySet()) {
			Row row = new Row(metaData, memberMetaDic);
			// split takes a regex, so the pipe is escaped; the pieces become the columns in the
			// order asMap joined them.
			for(String memb: entry.getKey().split("\\|")) {
				row.addColumnValue(memb);
			}

			row.addMeasureValue(entry.getValue());
			mergerRows[from++] = row;
		}

		rows = mergerRows;
		numRows = rows.length;
		rs.beforeFirst();
	}

	/*
	 * 提取各维度的有效成员, 返回格式 [{维度名称: {维度成员}} ... ]
	 */
	public Map<String, Set<String>> getValidDim() {
		Map<String, Set<String>> kvMap =  new HashMap<>(16);

		this.beforeFirst();
		while(this.next()) {
			// Every non-measure column collects distinct members as String.valueOf of the original
			// value, so a null member is stored as the text null.
			metaData.getMetaDatas().forEach(m -> {
				if(!m.getMdName().equals(this.measure)) {
					if(!kvMap.containsKey(m.getMdName())) {
						kvMap.put(m.getMdName(), new HashSet<>());
					}
					kvMap.get(m.getMdName()).add(String.valueOf(this.getCurrRow().getOriginalValue(m.getMdName())));
				}
			});
		}
		this.beforeFirst();
		return kvMap;
	}

	/**
	 * 获取维度组合的有效成员
	 * @param dimensionNubmers 维度编码集合
	 * @param shortNumber2Number key->短编码 value->长编码
	 * @return
	 */
	public Set<List<String>> getValidDimensionComposition(final Set<String> dimensionNubmers,
														  final Map<String,String> shortNumber2Number) {
		// Each row yields a list of short.member entries: short code E mapped to column Entity
		// with member 100 gives E.100. Entries follow column order, and the set collapses repeated
		// combinations.
		Set<List<String>> dimensionCompositions = new HashSet<>(16);
		this.beforeFirst();
		while (this.next()) {
			List<String> singleDimensionComposition = new ArrayList<>();
			metaData.getMetaDatas().forEach(m -> {
				for(String dim : dimensionNubmers){
					if(m.getMdName().equals(shortNumber2Number.get(dim))){
						singleDimensionComposition.add(String.format("%s.%s",dim, this.getCurrRow().getString(m.getMdName())));
						break;
					}
				}
			});
			dimensionCompositions.add(singleDimensionComposition);
		}
		this.beforeFirst();
		return dimensionCompositions;
	}

	@Override
	public Map<String, Object> asMap() {
		// The key is the non-measure column strings joined by | in column order, and the value is
		// the raw measure; a later row with the same key overwrites an earlier one.
		Map<String, Object> kvMap =  new HashMap<>(16);

		this.beforeFirst();
		List<String> keys = new ArrayList<>(metaData.getMetaDatas().size());//最坏情况下empty
		while(this.next()) {
			// The key list is reused for each row; String.join builds a new string, so clearing
			// the list does not touch keys already stored.
			keys.clear();
			metaData.getMetaDatas().forEach(m -> {
				if(!m.getMdName().equals(this.measure)) {
					keys.add(this.getCurrRow().getString(m.getMdName()));
				}
			});
			kvMap.put(String.join("|", keys), this.getCurrRow().getOriginalValue(this.measure));
		}
		this.beforeFirst();
		return kvMap;
	}

	@Override
	public Map<String, Object> asMap(String joinSign, List<String> selectDims) {
		// Works like asMap, but the key uses only selectDims, in that order, joined with joinSign.
		Map<String, Object> kvMap =  new HashMap<>(16);
		this.beforeFirst();
		List<String> keys = new ArrayList<>(selectDims.size());
		while(this.next()) {
			keys.clear();
			selectDims.forEach(s->keys.add(this.getCurrRow().getString(s)));
			kvMap.put(String.join(joinSign, keys), this.getCurrRow().getOriginalValue(this.measure));
		}
		this.beforeFirst();
		return kvMap;
	}

	/*
	 * 把实体的虚拟编码变成非虚拟的编码
	 * 	虚拟编码要带下划线
	 */
	public void transVirtrual2RealEntity(){
		int index = metaData.getColIndex("Entity");
		if(index == -1) return;

		MDColumn colum = metaData.getColumnMeta("Entity");

		String entity = null;
		// Works on rows directly, so the cursor does not move; a member with an underscore keeps
		// the text after its first underscore and before any second one, so V_1001 becomes 1001.
		for(Row row : rows){
			entity = row.getString(colum.getMdName());
			if(entity.contains("_"))
				row.replaceColumnValue(colum.getColIndex(), entity.split("_")[1]);
		}
	}

	/**
	 * 获取所有选择维度对象中的成员
	 * @param selectDims 所有选择的对象
	 * @return
	 */
	public Map<String, List<String>> getRCDimMemberMap(List<String> selectDims) {
		// Collects the distinct members of each selected dimension in first-seen order; the
		// contains check on the list keeps duplicates out.
		Map<String, List<String>> exitDataMap = new HashMap<>(16);

		this.beforeFirst();
		while (this.next()) {
			selectDims.forEach(s -> {
				if (exitDataMap.get(s) == null) {
					exitDataMap.put(s, new ArrayList<>(16));
				}
				String memNum = this.getCurrRow().getString(s);
				if (!exitDataMap.get(s).contains(memNum)) {
					exitDataMap.get(s).add(memNum);
				}
			});
		}
		this.beforeFirst();

		return exitDataMap;
	}

	@Override
	public int getFetchSize() {
		// Counts the rows array, so this returns 0 after close even though numRows is kept.
		return rows == null ? 0 : rows.length;
	}

	@Override
	public String getString(String colName) {
		this.checkCursor();
		return this.getCurrRow().getString(colName);
	}

	@Override
	public Object getOriginalValue(String colName) {
		this.checkCursor();
		return this.getCurrRow().getOriginalValue(colName);
	}

	@Override
	public Date getDate(String colName) {
		this.checkCursor();
		return this.getCurrRow().getDate(colName);
	}

	@Override
	public BigDecimal getBigDecimal(String colName) {
		this.checkCursor();
		return this.getCurrRow().getBigDecimal(colName);
	}


	@Override
	public int getInt(String colName) {
		this.checkCursor();
		return this.getCurrRow().getInt(colName);
	}


	/**
	 * Passes for any row position; it throws for before-first or past-last only when numRows > 0,
	 * because both tests require rows.
	 */
	protected void checkCursor() {
		if (!this.isAfterLast() && !this.isBeforeFirst()) {
			return;
		}
		throw new MDQueryException("Invalid cursor position");
	}

	private Row getCurrRow() {
		return this.rows[this.cursorPos - 1];
	}

	private boolean isAfterLast() {
		return this.cursorPos == this.numRows + 1 && this.numRows > 0;
	}

	private boolean isBeforeFirst() {
		return this.cursorPos == 0 && this.numRows > 0;
	}

	@Override
	public Row getRow() {
		// Unlike the typed getters, this makes no cursor check.
		return this.getCurrRow();
	}

	public int getCount() {
		return this.numRows;
	}

	@Override
	public MDResultSetMetaData getMetaData() {
		return metaData;
	}


	@Override
	public void close() {
		this.rows = null;
	}

	@Override
	public boolean isEmpty() {
		return rows == null || rows.length == 0;
	}

	/**
	 * Equality and hash use the string form of val, with null as empty text, so Integer 1 and
	 * String "1" count as equal keys.
	 */
	public static class MemberMeta implements Serializable {
		private Object val;
		public MemberMeta(){

		}
		MemberMeta(Object val) {
			this.val = val;
		}

		Object get() {
			return val;
		}

		public Object getVal() {
			return val;
		}

		public void setVal(Object val) {
			this.val = val;
		}

		@Override
		public int hashCode() {
			return this.toString().hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof MemberMeta) {
				MemberMeta oth = (MemberMeta) obj;
				return oth.toString().equals(this.toString());
			}
			// Any object that is not a MemberMeta falls back to identity equality.
			return super.equals(obj);
		}

		@Override
		public String toString() {
			return val == null ? "" : val.toString();
		}
	}

	public Row[] getRows() {
		return rows;
	}

	/**
	 * 将结果集转为Map格式，支持多指标（Map 格式 [维度信息] : [指标1，指标2，指标3...]）
	 */
	public Map<String, Object> asMultiMeasureMap() {
		// Needs measures set by makeup or populates. The key joins the columns not listed in
		// measures, and the value is a list of the raw measures in measures order, for example
		// [100, 20] for two measures.
		Map<String, Object> kvMap = new HashMap<>(16);

		this.beforeFirst();
		List<String> keys = new ArrayList<>(metaData.getMetaDatas().size());//最坏情况下empty
		while (this.next()) {
			keys.clear();
			metaData.getMetaDatas().forEach(m -> {
				if (!measures.contains(m.getMdName())) {
					keys.add(this.getCurrRow().getString(m.getMdName()));
				}
			});
			List<Object> values = new ArrayList<>(16);
			measures.forEach(m -> {
				values.add(this.getCurrRow().getOriginalValue(m));
			});

			kvMap.put(String.join("|", keys), values);
		}
		this.beforeFirst();
		return kvMap;
	}


	/**
	 * Fills the set with several measures: the first measures.size() reader values are measures
	 * and the rest are dimensions, so with 2 measures and 5 values, values[0..1] are measures and
	 * values[2..4] are the columns.
	 */
	public void populates(CellSetResultSet rs) {
		List<String> list = rs.getMetaData();
		this.metaData = new MDResultSetMetaData();
		list.forEach(c -> {
			this.metaData.addColumnMeta(c);
		});
		this.measures = rs.getMeasures();
		List<Row> resultRows = new ArrayList<>(10);
		Object[] values = new Object[rs.getMetaData().size()];
		boolean isNotEmptyLazyFilter = !rs.getLazyFilters().isEmpty();
		while (rs.getOlapDataReader().next()) {
			rs.getOlapDataReader().getValues(values);
			// The null and number checks look only at values[0], the first measure.
			if (values[0] == null && !rs.isIncludeNull()) {
				continue;
			} //如果只要数字, 则过滤非数字
			Object first = values[0];
			if (first != null && rs.isOnlyNumber()) {
				if (!isNumber(first)) {
					continue;
				}
			}
			Row row = new Row(metaData, memberMetaDic);
			int size = values.length;
			int i = measures.size();
			// 维度放row
			for (; i < size; i++) {
				row.addColumnValue(values[i]);
			}
			// 指标放row, 含日期处理
			for (int j = 0; j < measures.size(); j++) {
				Object value = values[j];
				// 金额指标的日期类型处理
				String moneyMeasure = FacTabFieldDefEnum.FIELD_MONEY.getField();
				if(moneyMeasure.equals(measures.get(j)) && value instanceof String){
					if(String.valueOf(value).startsWith("/OADate")){
						value = DateTimeUtils.formatDateToUTC(String.valueOf(value));
					}
				}
				row.addMeasureValue(value);
			}
			// 未通过校验的行排除
			if (!isValidated(rs.getModelNum(), row,rs.getDataChecker())) {
				continue;
			}

			// Uses the same lazy-filter rule as populate: every filtered column needs at least one
			// accepting filter.
			if (isNotEmptyLazyFilter) {
				Row filterRow = row;
				if (!rs.getLazyFilters().entrySet().stream().allMatch(entry -> {
					return entry.getValue().stream().anyMatch(f -> {
						return f.filter(filterRow.getString(entry.getKey()));
					});
				})) {
					continue;
				}
			}

			resultRows.add(row);
		}
		this.rows = resultRows.toArray(new Row[0]);
		this.numRows = resultRows.size();
	}

}
