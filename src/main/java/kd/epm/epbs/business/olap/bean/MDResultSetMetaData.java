/*
 * Keeps column names in insertion order, plus a name-to-index map for fast lookup; each index is
 * the column's position in that order.
 */
package kd.epm.epbs.business.olap.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mddataset 元数据信息, 且有序
 */
public class MDResultSetMetaData implements Serializable {

	private List<MDColumn> colMetaDatas = new ArrayList<>();
	private Map<String, Integer> snapshot = new HashMap<>();

	public boolean addColumnMeta(String colName) {
		// The index is the size before adding. Adding a name again points snapshot at the new
		// index, while getColumnMeta still returns the first match.
		snapshot.put(colName, colMetaDatas.size());

		return colMetaDatas.add(new MDColumn(colName, colMetaDatas.size()));
	}

	public MDColumn getColumnMeta(String colName) {
		for (MDColumn md : colMetaDatas) {
			if (colName.equals(md.getMdName())) {
				return md;
			}
		}
		throw new RuntimeException("not found column " + colName);
	}

	/**
	 * Returns -1 for an unknown name, whereas getColumnMeta throws.
	 */
	public int getColIndex(String colName) {
		Integer index = snapshot.get(colName);
		return index == null ? -1 : index.intValue();
	}

	public String getColName(int index) {
		return colMetaDatas.get(index).getMdName();
	}

	public List<MDColumn> getMetaDatas() {
		return colMetaDatas;
	}

	public int getColumCount() {
		return colMetaDatas.size();
	}

	@Override
	public String toString() {
		return Arrays.toString(colMetaDatas.toArray());
	}
}
