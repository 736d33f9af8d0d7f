/*
 * Reads rows from a cube query service named in a link configuration and, when dimension members
 * are known, emits one row per member combination. The constructor validates the service keys and
 * serialises the query parameters to JSON. It can also build the Cartesian product of members from
 * a dimension service plus extra encoded member lists. createIterator calls the query service and
 * either returns its rows as they are or starts from the combinations, replacing those whose key
 * matches a returned row. getRow builds both kinds of row and key against rowMeta, and getDimIndex
 * maps field names to positions within a combination.
 */
package kd.epm.epbs.business.dataengine.computing.inputs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.Pair;
import kd.epm.epbs.business.dataengine.computing.funcs.FunctionUtils;
import kd.epm.epbs.business.olap.bean.MDResultSet;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.JSONUtils;

public class OlapInput implements CustomizedInput {

	private final String      params;
	private final RowMeta     rowMeta;
	private final Map<String, Object> cfg;

	/**
	 * dims[k] names the member at position k of each combination. Both fields stay null unless the
	 * dimension service returns members.
	 */
	private String[]          dims        = null;
	private List<Collection<String>> collections = null;

	public OlapInput(final Map<String, Object> linkCfg, final Map<String, Object> params, final RowMeta rowMeta) {
		// A null or empty configuration is rejected by the else branch. Each of cloud, appid,
		// service and method must be non-null, and the error message names the first one missing.
		if (null != linkCfg && !linkCfg.isEmpty()) {
			if (Objects.isNull(linkCfg.get("cloud"))) {
				throw new KDBizException(String.format(ResManager.loadKDString("CubeInput输入类型的多维库%s配置不能为空。",
						"OlapInput_2", "epm-epml-business", new Object[0]), "cloud"));
			}
			if (Objects.isNull(linkCfg.get("appid"))) {
				throw new KDBizException(String.format(ResManager.loadKDString("CubeInput输入类型的多维库%s配置不能为空。",
						"OlapInput_2", "epm-epml-business", new Object[0]), "appid"));
			}
			if (Objects.isNull(linkCfg.get("service"))) {
				throw new KDBizException(String.format(ResManager.loadKDString("CubeInput输入类型的多维库%s配置不能为空。",
						"OlapInput_2", "epm-epml-business", new Object[0]), "service"));
			}
			if (Objects.isNull(linkCfg.get("method"))) {
				throw new KDBizException(String.format(ResManager.loadKDString("CubeInput输入类型的多维库%s配置不能为空。",
						"OlapInput_2", "epm-epml-business", new Object[0]), "method"));
			}
			// The entries are copied, so later changes to the caller's map do not change which
			// service createIterator calls.
			this.cfg=new HashMap<>(16);
			cfg.putAll(linkCfg);
			this.params = JSONUtils.toString(params);
			this.rowMeta = rowMeta;

			Map<String, Object> dimapi = (Map<String, Object>) linkCfg.get("dimapi");
			if (null ==dimapi || dimapi.isEmpty()) {
				// Returning here leaves dims and collections null. createIterator then passes
				// query rows through unchanged, and the extra dim lists are never read.
				return;
			}
			// The dimension service gets its params entry, or an empty string when that is absent,
			// and is read as dimension name to member list.
			Object dimApiParams = dimapi.get("params") == null ? "" : dimapi.get("params");
			Map<String, List<String> > structs = (Map<String, List<String>>) DispatchServiceHelper.invokeBizService(
					(String) dimapi.get("cloud"), (String) dimapi.get("appid"), (String) dimapi.get("service"),
					(String) dimapi.get("method"), new Object[] { dimApiParams });
			if (null == structs || structs.isEmpty()) {
				return;
			}
			List<Collection<String>> listOfSets = new ArrayList<>(structs.size());
			this.dims = new String[structs.size()];
			int i = 0;
			// dims and listOfSets are appended in step, so dims[k] names set k, in the iteration
			// order of the returned map.
			for (Map.Entry<String, List<String>> entry : structs.entrySet()) {
				listOfSets.add(entry.getValue());
				this.dims[i++] = entry.getKey();
			}

			if (linkCfg.containsKey("dim")) {
				Object obj = linkCfg.get("dim");
				if (obj instanceof Map) {
					Map<String, String> dim = (Map<String, String>) obj;
					if (!dim.isEmpty()) {
						// Sized for every entry but filled only with entries that decode to a
						// non-empty JSON array. i therefore counts the valid entries, and only
						// those are appended after the existing dims.
						String[] array = new String[dim.size()];
						i = 0;
						for (Map.Entry<String, String> entry : dim.entrySet()) {
							String json = GZIPUtils.unZipAndBase64(entry.getValue());
							if (null != json && json.startsWith("[") && json.endsWith("]")) {
								List<String> objects = JSONUtils.parseArray(json, String.class);
								if(null != objects && !objects.isEmpty()) {
									listOfSets.add(objects);
									array[i++] = entry.getKey();
								}
							}
						}
						if (i > 0) {
							String[] newDims = new String[this.dims.length + i];
							System.arraycopy(this.dims, 0, newDims, 0, this.dims.length);
							System.arraycopy(array, 0, newDims, this.dims.length, i);
							this.dims = newDims;
						}
					}
				}
			}
			this.collections = FunctionUtils.calculateCartesianCollection(listOfSets);
		} else {
			throw new KDBizException(ResManager.loadKDString("CubeInput输入类型的多维库配置信息不能为空。",
					"OlapInput_1", "epm-epml-business", new Object[0]));
		}
	}

	@Override
	public Iterator<Object[]> createIterator() {
		MDResultSet resultSet = (MDResultSet) DispatchServiceHelper.invokeBizService(
				(String) cfg.get("cloud"), (String) cfg.get("appid"), (String) cfg.get("service"),
				(String) cfg.get("method"), new Object[] { params });
		if (null != resultSet && !resultSet.isEmpty()) {
			List<Object[]> rows = new ArrayList<>( 16 );
			if (null != this.collections && !this.collections.isEmpty()) {
				// one row per dimension combination, overlaid with the values the cube returned
				Map<String, Object[]> maps = new HashMap<>(16);
				// Example: fields entity, account and amount, with combination [E1, A1], give
				// values [E1, A1, null] and key E1_A1_NULL_0. Duplicate keys collapse into one
				// row.
				for (Collection<String> keys : this.collections) {
					Pair<String, Object[]> row = getRow(keys.toArray(new String[0]));
					maps.put(row.getKey(), row.getValue());
				}
				while (resultSet.next()) {
					Pair<String, Object[]> row = getRow(resultSet);
					// A returned row replaces a combination only when its key is identical; rows
					// with other keys are dropped. Output order follows HashMap iteration, not
					// combination order.
					if (maps.containsKey(row.getKey())) {
						maps.put(row.getKey(), row.getValue());
					}
				}
				maps.forEach((k,v)->{
					rows.add(v);
				});
			} else {
				// Without combinations, every returned row is passed through in result order.
				while (resultSet.next()) {
					rows.add( getRow(resultSet).getValue());
				}
			}
			return rows.listIterator();
		}
		// A null or empty result gives an empty iterator, even when combinations exist.
		return new ArrayList<Object[]>().listIterator();
	}

	@Override
	public void close() {
	}

	@Override
	public RowMeta getRowMeta() {
		return this.rowMeta;
	}

	/**
	 * Looks up each field by name, then by alias, among the result columns. A found value is
	 * appended to the key followed by _. A missing column leaves null in the row and appends
	 * NULL_, and the key ends with 0.
	 */
	protected Pair<String, Object[]> getRow(MDResultSet rs) {
		int count = this.rowMeta.getFieldCount();
		Object[] values = new Object[count];
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < count; i++) {
			Field field = this.rowMeta.getField(i);
			if (rs.getMetaData().getColIndex(field.getName()) >= 0) {
				values[i] = rs.getOriginalValue(field.getName());
				key.append(values[i]).append("_");
			} else if (rs.getMetaData().getColIndex(field.getAlias()) >= 0) {
				values[i] = rs.getOriginalValue(field.getAlias());
				key.append(values[i]).append("_");
			} else {
				key.append("NULL").append("_");
			}
		}
		key.append("0");
		return new Pair<String, Object[]>(key.toString(), values);
	}

	/**
	 * Uses the same key scheme as the result-set overload, but takes each value from the
	 * combination position that getDimIndex gives for the field's name or alias.
	 */
	protected Pair<String, Object[]> getRow(String[] collection) {
		int count = this.rowMeta.getFieldCount();
		Object[] values = new Object[count];
		StringBuilder key = new StringBuilder();
		for (int i = 0; i < count; i++) {
			Field field = this.rowMeta.getField(i);
			int idx = getDimIndex(field.getName());
			if (idx >= 0) {
				values[i] = collection[idx];
				key.append(values[i]).append("_");
			} else {
				idx = getDimIndex(field.getAlias());
				if (idx >= 0) {
					values[i] = collection[idx];
					key.append(values[i]).append("_");
				} else {
					key.append("NULL").append("_");
				}
			}
		}
		key.append("0");
		return new Pair<String, Object[]>(key.toString(), values);
	}

	/**
	 * Case-insensitive linear search. It is only reached while collections is set, and in that
	 * state dims has already been filled.
	 */
	protected int getDimIndex(String name) {
		for (int i = 0; i < this.dims.length; i++) {
			if (this.dims[i].equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

}
