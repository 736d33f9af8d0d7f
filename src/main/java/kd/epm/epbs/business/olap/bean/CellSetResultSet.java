/*
 * Wraps an OLAP data reader together with the select command that produced it, its connection and
 * the model number, so a result reader can pull rows and look up the query's dimensions, measures
 * and filters. The constructor derives an MDDataChecker from the query's filters. The null-row,
 * number-only, lazy SQL filter and row filter settings are attached afterwards through setters.
 * MDDXResultSetReader reads the measures, the null flag, the model number, the checker and the row
 * filter from this object while it walks the reader.
 */
package kd.epm.epbs.business.olap.bean;

import com.google.common.collect.Sets;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.epbs.business.olap.IRowLazyFilter;
import kd.epm.epbs.business.olap.ISqlLazyFilter;

public class CellSetResultSet implements Serializable {
	private SelectCommandInfo queryInfo;
	private OlapDataReader cs;
	private boolean isIncludeNull = false;
	private boolean isOnlyNumber = false;
	private OlapConnection conn = null;
	private MDDataChecker dataChecker = null;
	private String modelNum = null;
	/**
	 * Only filters on these five dimensions feed the data checker's defaults.
	 */
	private static final Set<String> commDimKeys = Sets.newHashSet("Process", "Entity", "Year", "Period", "Scenario");
	private Map<String, Set<ISqlLazyFilter>> lazyFilters;
	/**
	 * Null unless set; in that case MDDXResultSetReader accepts rows without this extra check.
	 */
	private IRowLazyFilter rowLazyFilter;

	public IRowLazyFilter getRowLazyFilter() {
		return rowLazyFilter;
	}

	public void setRowLazyFilter(IRowLazyFilter rowLazyFilter) {
		this.rowLazyFilter = rowLazyFilter;
	}

	public CellSetResultSet(final String modelNum, final OlapDataReader cs, final SelectCommandInfo queryInfo, final OlapConnection conn) {
		this.cs = cs;
		this.queryInfo = queryInfo;
		this.conn = conn;
		this.modelNum = modelNum;
		this.dataChecker = new MDDataChecker();
		// Records a dimension's member only when its filter names exactly one value. For example,
		// an Entity filter on [E1] stores Entity=E1, while a filter on [E1, E2] or a filter on any
		// other dimension stores nothing.
		dataChecker.build(container ->
			queryInfo.getFilter().forEach(f -> {
				if (commDimKeys.contains(f.getName())) {
					if (f.getValues() != null && f.getValues().size() == 1) {
						container.put(f.getName(), f.getValues().get(0));
					}
				}
			})
		);
	}

	public OlapConnection getConnection() {
		return conn;
	}

	/**
	 * Returns a new list on each call, with dimensions first and then measures.
	 */
	public List<String> getMetaData() {
		List<String> metaDatas = new ArrayList<>();
		metaDatas.addAll(this.queryInfo.getDimensions());
		metaDatas.addAll(this.queryInfo.getMeasures());
		return metaDatas;
	}

	public OlapDataReader getOlapDataReader(){
		return cs;
	}


	/**
	 * Takes the first measure, so it throws when the query has no measures.
	 */
	protected String getMeasure() {
		return this.queryInfo.getMeasures().get(0);
	}

	public List<String> getMeasures() {
		return this.queryInfo.getMeasures();
	}

	public List<String> getDimensions() {
		return this.queryInfo.getDimensions();
	}

	/** The members the query's filters name for a dimension, in order; empty when none. */
	public List<String> getFilter(String dim) {
		// Filters with null values are skipped, and when several filters name the same dimension
		// their members are concatenated.
		List<String> members = new ArrayList<>();
		queryInfo.getFilter().stream().filter(f -> dim.equals(f.getName()) && f.getValues() != null)
				.forEach(f -> members.addAll(f.getValues()));
		return members;
	}

	public boolean isIncludeNull() {
		return isIncludeNull;
	}

	public void setIncludeNull(boolean isIncludeNull) {
		this.isIncludeNull = isIncludeNull;
	}

	public boolean isOnlyNumber() {
		return isOnlyNumber;
	}

	public void setOnlyNumber(boolean isOnlyNumber) {
		this.isOnlyNumber = isOnlyNumber;
	}

	public String getModelNum() {
		return modelNum;
	}

	public MDDataChecker getDataChecker() {
		return dataChecker;
	}

	public Map<String, Set<ISqlLazyFilter>> getLazyFilters() {
		return lazyFilters;
	}

	public void setLazyFilters(Map<String, Set<ISqlLazyFilter>> lazyFilters) {
		this.lazyFilters = lazyFilters;
	}
}
