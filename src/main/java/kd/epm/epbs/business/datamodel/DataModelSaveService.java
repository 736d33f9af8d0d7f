/*
 * Builds a new union multidimensional business model record and its dimension relation rows in
 * memory, then writes them in one separate transaction. createUnionDataModel fills the model from
 * a parameter map and calls genDomainDimRef, which merges the business domain's dimension list
 * with the model's existing relation rows. Both results are queued in instance lists. The existing
 * rows are loaded once and cached per instance or injected through setOldFieldRefDys, so later
 * calls on the same instance reuse them. saveDb must run last to persist everything queued.
 */
package kd.epm.epbs.business.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelStorageTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MultiModelBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.DimTypeCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.TXUtils;

public class DataModelSaveService {
	
	/**
	 * Business model records queued by createUnionDataModel and written by saveDb.
	 */
	private Collection<DynamicObject> newdataModelDy = new ArrayList<>(10) ;

	/**
	 * Relation rows produced by genDomainDimRef, both reused and new; saveDb writes them after the
	 * models.
	 */
	private Collection<DynamicObject> newDimRefDys = new ArrayList<>(10) ;

	/**
	 * 业务模型与维度关系缓存
	 *
	 */
	private DynamicObject[] oldFieldRefDys;


	/**
	 * Expects the param keys id (cast directly to Long), number, name, businessDomainId,
	 * dmCatalogId, unionModelId and dataModelId. The returned object is also queued, so nothing is
	 * persisted until saveDb.
	 */
	public DynamicObject createUnionDataModel(EpbsModelCache modelCache, Map<String, Object> param ){
		Long bizModelId = (Long) param.get("id");
		DynamicObject addnew =  BusinessDataServiceHelper.newDynamicObject(modelCache.getMetaDataEntity("epbs_bizmodel"));

		addnew.set("id", bizModelId );
		addnew.set("number", param.get("number"));
		addnew.set("name", param.get("name") );
		addnew.set("model_id", modelCache.getModel().getId() );
		addnew.set("businessdomainid_id", param.get("businessDomainId") );
		addnew.set("dmcatalog_id", param.get("dmCatalogId") );
		addnew.set("enable", "2" );
		addnew.set("type", "1" );
		addnew.set("isunion", true );
		addnew.set("isextmulti", true );
        addnew.set("storagedbtype", DataSourceTypeEnum.MDDX.getNumber()  );
        addnew.set("unionmodelid", param.get("unionModelId") );
        addnew.set("datamodelid", param.get("dataModelId") );

        //获取一个业务模型的多维cube表名
		addnew.set("cubenumber",  BizModelServiceHelper.getNewBizModelCubeNumber(addnew ) );

		BizModelBean bizModelBean = new MultiModelBean(modelCache, BizModelTypeEnum.MUITL);
		bizModelBean.init(addnew);

		//把维度和业务域的关联字段也带过来
		genDomainDimRef(modelCache, bizModelBean, addnew.getLong("businessdomainid_id"),  Collections.emptyMap() );
		newdataModelDy.add(addnew);
		return addnew;
	}

	/**
	 * Rows come back ordered by dseq, which fixes the order in which new relation rows are
	 * numbered.
	 */
	protected DynamicObject[] queryDomainDimRefs(EpbsModelCache modelCache, long domainidId) {
		return BusinessDataServiceHelper.load(modelCache.getMetaDataEntity("epbs_dimmodelref"),
				"dimension,aggoprttype,dimviews.view,createtype",
				new QFilter("businessdomain", "=", domainidId ).toArray(), "dseq");
	}

	protected DynamicObject[] queryBizModelDimRefs(EpbsModelCache modelCache, long bizModelId) {
		// Loaded only on the first call; later calls return the cached array even for a different
		// bizModelId, unless setOldFieldRefDys replaced it.
		if (oldFieldRefDys == null) {
			oldFieldRefDys = BusinessDataServiceHelper.load(modelCache.getMetaDataEntity("epbs_relationmodelentity"),
					"dimension,dimmembers,dimmembers.view,fieldsize,number,businessdomainid",
					new QFilter("bizmodel", "=", bizModelId).toArray());
		}
		return oldFieldRefDys;
	}

	public void setOldFieldRefDys(DynamicObject[] oldFieldRefDys) {
		this.oldFieldRefDys = oldFieldRefDys;
	}

	/**
	 * 维度和业务域处理，根据业务域设置，查询业务域里面的维度及成员，并对原单据上的维度和成员进行处理
	 * 
	 * @param bizModel 业务模块
	 * @param domainidId 业务域
	 * @param dimFieldSizeMap 维度字段长度
	 * @return dimModelIds 关联维度对应的业务模型维度orm的id
	 */
	public Set<Long> genDomainDimRef(EpbsModelCache modelCache, BizModelBean bizModel, long domainidId, Map<String, Integer> dimFieldSizeMap) {
		Set<Long> ids = new HashSet<>(16) ;
		//查询新业务域的关联维表
		DynamicObject[] domainDimRefs = queryDomainDimRefs(modelCache, domainidId);
		DynamicObject [] dimRefs = queryBizModelDimRefs(modelCache, bizModel.getId() );

		// Keyed by dimension id so that a domain dimension can be matched to an existing relation
		// row.
		Map<Long, DynamicObject> dimRefMap = new HashMap<>(dimRefs.length);
		for ( DynamicObject dimRef :  dimRefs) {
			// Rows without a dimension cannot be typed or matched, so they are dropped.
			if (dimRef.get("dimension") == null) {
				continue;
			}

			DimTypeEnum dimTypeEnum = DimTypeCacheHelper.get().getDimTypeById(dimRef.getLong("dimension.dtypeid.id")).getDimTypeEnum();

			//保留From、Route类型维度及已关联业务域的维度
			if (DimTypeEnum.From == dimTypeEnum || DimTypeEnum.Route == dimTypeEnum
					|| IDUtils.toLong2(dimRef.get("businessdomainid"))>0) {
				dimRefMap.put(dimRef.getLong("dimension_id"), dimRef);
				ids.add(dimRef.getLong("id"));
			}
		}

		// New business dimensions are numbered after all loaded rows, skipped ones included. With
		// 3 existing rows the first new one gets dseq 4, then 5, while new From and Route rows get
		// 999.
		int index = dimRefs.length + 1;
		for (DynamicObject domainDimRef : domainDimRefs) {
			DynamicObject dimRef = dimRefMap.get(domainDimRef.getLong("dimension_id"));
			if (dimRef == null) { //如果实体缓存没有，则新建之
				dimRef = DynamicObjectUtils.newDynamicObject(modelCache.getMetaDataEntity("epbs_relationmodelentity"));

				DimTypeEnum dimTypeEnum = DimTypeCacheHelper.get().getDimTypeById(domainDimRef.getLong("dimension.dtypeid.id")).getDimTypeEnum();

				// Generated up front and added to ids, so callers get the id before anything is
				// saved.
				long id =  GlobalIdUtil.genGlobalLongId();
				ids.add(id);
				dimRef.set("id", id);
				dimRef.set("bizmodel", bizModel.getId());
				dimRef.set("dimension", domainDimRef.get("dimension"));
				dimRef.set("number", domainDimRef.getString("dimension.number"));
				dimRef.set("name", domainDimRef.getDynamicObject("dimension").get("name"));
				dimRef.set("model", modelCache.getModel().getId());
				dimRef.set("businessdomainid", domainidId);
                //默认动态计算
				dimRef.set("aggoprttype", BizModelStorageTypeEnum.DYNAMIC_CALC.getValue());
				dimRef.set("ismetric", false);
				dimRef.set("datatye", BizModelErDataTypeEnum.STRING.getCode());
				dimRef.set("ismustinput", true);//必录

				dimRef.set("mddimtype", MDDimTypeEnum.NORMAL.getType());
				dimRef.set("type", RelationTypeEnum.DIMLIB.getType());

				if (DimTypeEnum.From != dimTypeEnum && DimTypeEnum.Route != dimTypeEnum ) {
					dimRef.set("createtype", BizModelCreateTypeEnum.BUSINESSDIM.getValue() );
					dimRef.set("dseq", index ++);
				} else {
					dimRef.set("createtype", BizModelCreateTypeEnum.CONSOLIDATION.getValue() );
					dimRef.set("dseq", 999);
				}

				dimRef.set("isenable", false);
			}
			// Reused and new rows are both queued. Kept rows that no domain dimension matched are
			// not queued, but their ids are still returned.
			newDimRefDys.add( dimRef );

			IBizModelDim bizModelDim = bizModel.getBizModelDim(dimRef.getString("number"));

			// The size map is keyed by the model dimension's database field name, found through
			// the relation row number. If either the dimension or its size is missing, the 100
			// fallback applies.
			if (bizModelDim != null && dimFieldSizeMap.get(bizModelDim.getDbFieldName()) != null) {
				dimRef.set("fieldsize", dimFieldSizeMap.get(bizModelDim.getDbFieldName()) );
			} else { //业务域没有或者业务模型没有，默认100
				dimRef.set("fieldsize", 100 );
			}

			//修改关系上的业务维的成员
			DynamicObjectCollection dimviews = dimRef.getDynamicObjectCollection("dimmembers");
			// Members are rebuilt from the domain's views on every call, so views removed from the
			// domain disappear from the row.
			dimviews.clear();
			DynamicObjectCollection dynamicObjectCollection = domainDimRef.getDynamicObjectCollection("dimviews");//新业务域的维维成员
			for (DynamicObject view : dynamicObjectCollection) {
				DynamicObject viewRef = dimviews.addNew();
				viewRef.set("view", view.getLong("view_id"));
				viewRef.set("view_id", view.getLong("view_id"));
			}

		}
		return ids;
	}

	public void saveDb(){
		// Both saves run in a new transaction, independent of any caller transaction, with the
		// models first and then the relation rows.
		TXUtils.requiresNew(tx -> {
			SaveServiceHelper.save( newdataModelDy.toArray( new DynamicObject[0]) );
			SaveServiceHelper.save( newDimRefDys.toArray( new DynamicObject[0]) );
		});
	}

}
