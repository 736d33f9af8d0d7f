/*
 * Binds a data-model request to one OLAP cube and the business model behind it, then turns that
 * model's dimensions into select lists and row metadata. Each constructor resolves the business
 * model from the model cache, by cube name, by business model id, or from the model's own number,
 * and fails with CUD_1001 when none matches. The resolved modelBean is the shared state:
 * buildSelectField fills the inherited selects list from its dimensions, buildRowMeta turns those
 * selects into fields, and buildSrcRowMeta describes the full source layout without looking at
 * selects. Call buildSelectField before buildRowMeta, since an empty select list makes
 * buildRowMeta return null.
 */
package kd.epm.epbs.business.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.epbs.business.mservice.helper.MDDQueryServiceHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.database.EpbsDBException;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.BaseBizModelDim;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

public class BizCubeRequest extends BizDataModelRequest {

	private static final long serialVersionUID = 4085714416344814119L;

	/**
	 * Used only to log a failed source-measure lookup in buildSrcRowMeta.
	 */
	private static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BizCubeRequest.class);

	/**
	 * OLAP Cube
	 */
	private String cube;
	/**
	 * 由initCube负责初始化
	 */
	private AbstractBizModelBean modelBean = null;

	/**
	 * Uses the model's own number as the cube name and delegates to the cube-name constructor,
	 * which sets bizModel but not modelBean; the assignment after delegation copies it over so the
	 * build methods, which read modelBean, have a model to work from.
	 */
	public BizCubeRequest(Long modelId) {
		// 其他体系，立方名即体系编码
		this(modelId, ModelCacheHelper.get(modelId).getModel().getNumber());
		modelBean = bizModel;
	}

	/**
	 * initCube runs after the parent constructor and takes the cube name from the resolved model,
	 * so on this path the caller never supplies the cube.
	 */
	public BizCubeRequest(Long modelId, long bizModelId) {
		super(modelId, bizModelId);
		initCube(modelId, bizModelId);
	}

	/**
	 * Looks up the business model by id in the model cache and throws CUD_1001 when it is absent;
	 * the cube name is read only after that check.
	 */
	protected void initCube(Long modelId, long bizModelId) {
		ModelCache modelCache = ModelCacheHelper.get(modelId);

		modelBean = modelCache.getBizModelById(bizModelId);
		if (null == modelBean) {
			throw new EpbsDBException(DataEngineErrorCode.CUD_1001,
					String.format(ResManager.loadKDString("体系ID：%1$s中不存在Cube为：%2$s的业务模型。", "BizModelQueryServiceHelper_13",
							"epm-epbs-business", new Object[0]), modelId, cube));
		}

		cube = modelBean.getCube();
	}

	/**
	 * Scans every business model of the model and takes the first whose cube equals the given
	 * name, filling bizModel and bizModelId; an empty or null name skips the scan and so always
	 * throws. For example, with models whose cubes are C1 and C2, passing C2 picks the second and
	 * stores its id.
	 */
	public BizCubeRequest(Long modelId, String cube) {
		super(modelId, 0L);
		if (!StringUtils.isEmpty(cube)) {
			for (BizModelBean bean : EpbsModelCacheHelper.get(getModelId()).getBizModelCollection()) {
				if (cube.equals(bean.getCube())) {
					this.bizModel = bean;
					this.bizModelId = bizModel.getId();
					break;
				}
			}
		}
		if (null == bizModel) {
			throw new EpbsDBException(DataEngineErrorCode.CUD_1001,
					String.format(ResManager.loadKDString("体系ID：%1$s中不存在Cube为：%2$s的业务模型。", "BizModelQueryServiceHelper_13",
							"epm-epbs-business", new Object[0]), modelId, cube));
		}

		this.cube = cube;

	}

	/**
	 * Appends to the inherited selects list rather than replacing it, using each dimension number
	 * as both name and alias. In whitelist mode only the named dimensions are added, in the set's
	 * iteration order, and each name must resolve through getBizModelDim; otherwise every
	 * dimension is added except those named, so an empty or null set adds all of them. Without a
	 * model or dimensions the list is returned unchanged.
	 */
	@Override
	public List<SelectField> buildSelectField(Set<String> list, boolean isWhitelist) {
		if (null != modelBean && null != modelBean.getBizModelDimCollection()
				&& !modelBean.getBizModelDimCollection().isEmpty()) {
			if (isWhitelist) {
				if (CollectionUtils.isNotEmpty(list)) {
					for (String dim : list) {
						IBaseBizModelDim bizModelDim = modelBean.getBizModelDim(dim);
						this.selects.add(new SelectField(bizModelDim.getNumber(), bizModelDim.getNumber()));
					}
				}
			} else {
				Collection<IBaseBizModelDim> bizModelDimCollection = modelBean.getBizModelDimCollection();
				for (IBaseBizModelDim iBaseBizModelDim : bizModelDimCollection) {
					if (CollectionUtils.isNotEmpty(list) && list.contains(iBaseBizModelDim.getNumber())) {
						continue;
					}
					this.selects.add(new SelectField(iBaseBizModelDim.getNumber(), iBaseBizModelDim.getNumber()));
				}
			}

		}
		return this.selects;
	}

	/**
	 * Builds fields only for selects whose name matches a dimension number, giving each the
	 * select's alias and the dimension's data type; unknown names and types for which buildField
	 * returns null are dropped. A string Metric field follows for extended multi-models, and the
	 * measure key field always comes last. For example, selects A and B on an extended multi-model
	 * give A, B, Metric, measure key.
	 */
	@Override
	public RowMeta buildRowMeta(boolean withSysMetric) {
		if (CollectionUtils.isEmpty(selects)) {
			return null;
		}
		if (null != modelBean && null != modelBean.getBizModelDimCollection()
				&& !modelBean.getBizModelDimCollection().isEmpty()) {

			Collection<BaseBizModelDim> bizModelDimCollection = modelBean.getBizModelDimCollection();
			Map<String, BaseBizModelDim> mapping = new HashMap<>(bizModelDimCollection.size());
			bizModelDimCollection.forEach(v -> {
				mapping.put(v.getNumber(), v);
			});
			List<Field> fields = new ArrayList<>(8);

			Field field = null;
			BaseBizModelDim fieldBean = null;
			for (SelectField f : selects) {
				fieldBean = mapping.get(f.getName());
				if (null != fieldBean) {
					field = MDDQueryServiceHelper.buildField(fieldBean.getDataType(), f.getName(), f.getAlias());

					if (null != field) {
						fields.add(field);
					}
				}
			}

			if (modelBean.isExtMultiModel()) {
				fields.add(new Field("Metric", DataType.StringType));
			}
			fields.add(new Field(DimConstant.MEASURE_KEY, DataType.StringType));

			return new RowMeta(fields.toArray(new Field[] {}));
		}
		return null;
	}

	/**
	 * Describes every enabled dimension by its number, leaving out metric dimensions when
	 * withMetric is false; the select list plays no part here.
	 */
	@Override
	public RowMeta buildSrcRowMeta(boolean withMetric) {
		if (null != modelBean && null != modelBean.getBizModelDimCollection()
				&& !modelBean.getBizModelDimCollection().isEmpty()) {
			List<Field> fields = new ArrayList<>(8);
			Field field = null;
			Collection<BaseBizModelDim> bizModelDimCollection = modelBean.getBizModelDimCollection();
			for (BaseBizModelDim dim : bizModelDimCollection) {
				if (!withMetric && dim.isMetric()) {
					continue;
				}
				if (!dim.getEnable()) {
					continue;
				}

				field = MDDQueryServiceHelper.buildField(dim.getDataType(), dim.getNumber(), dim.getNumber());

				if (null != field) {
					fields.add(field);
				}
			}

			// Metric and measure key columns are added only for non-MDDX models; MDDX models may
			// get source-measure columns instead.
			if (modelBean.isExtMultiModel() && !modelBean.isMddx()) {
				fields.add(new Field("Metric", DataType.StringType));
			}
			if (!modelBean.isMddx()) {
				fields.add(new Field(DimConstant.MEASURE_KEY, DataType.StringType));
			}

			// 注入来源度量字段：仅MDDX模型且withSourceMeasure=true时注入
			if (isWithSourceMeasure() && modelBean.isMddx()) {
				// For each enabled metric dimension that is not itself a source measure, derives
				// its source-measure name and adds it as a Long field only if the cube reports
				// that measure; this loop ignores withMetric. Any failure, including the cube
				// lookup, is logged and the fields collected so far are still returned, possibly
				// with some source measures already added.
				try {
					Set<String> cubeMeasures = OlapServiceHelper.getCubeMeasures(this.modelId, cube);
					for (BaseBizModelDim dim : bizModelDimCollection) {
						if (!dim.getEnable() || !dim.isMetric()) {
							continue;
						}
						if (FacTabFieldDefEnum.isSourceMeasure(dim.getNumber())) {
							continue;
						}
						String srcMeasure = FacTabFieldDefEnum.getSourceMeasureName(dim.getNumber());
						// 只注入Cube中实际存在的来源度量字段
						if (cubeMeasures.contains(srcMeasure)) {
							fields.add(new Field(srcMeasure, srcMeasure, DataType.LongType, false));
						}
					}
				} catch (Exception e) {
					// 降级不中断：查询失败时跳过来源度量字段注入
					logger.error("buildSrcRowMeta: 来源度量字段注入失败，已降级跳过", e);
				}
			}

			return new RowMeta(fields.toArray(new Field[] {}));
		}
		return null;
	}

	public String getCube() {
		return cube;
	}

	public void setCube(String cube) {
		this.cube = cube;
	}

	@Override
	public AbstractBizModelBean getModelBean() {
		return modelBean;
	}

	/**
	 * Replaces the bean read by every build method; cube is not updated to match.
	 */
	public void setModelBean(AbstractBizModelBean modelBean) {
		this.modelBean = modelBean;
	}

}
