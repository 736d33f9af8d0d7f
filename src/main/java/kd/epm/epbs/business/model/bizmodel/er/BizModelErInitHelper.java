/*
 * Creates or updates the data-model table behind a business model through the data-model service,
 * then records the result on the business model. initErBase is the entry: with an existing
 * data-model id it first modifies the data model's name and catalog and then saves; otherwise it
 * saves directly. The save builds a table map with fillTableInfo and a column list with getFields
 * plus fixed system columns that depend on the model kind, sends both, and on first creation
 * stores the table name and new data-model id through saveDb. In both cases the save then starts
 * an asynchronous isc reverse call. Union models are also saved as a union model, and the model
 * cache is invalidated around enabling FAH. convertFieldName and createRowMeta derive column names
 * and row metadata from dimension numbers.
 */
package kd.epm.epbs.business.model.bizmodel.er;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.bd.manage.BaseDataDivisionService;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelContext;
import kd.epm.epbs.business.model.bizmodel.fah.FahService;
import kd.epm.epbs.business.mservice.DataModelMsErHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.relation.model.RdComInfo;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.ErModelErrorEnum;
import kd.epm.epbs.common.enums.ErTableColEnum;
import kd.epm.epbs.common.enums.model.BizModelSourceEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * @Description 初始化业务模型接口服务类 调用dataModel初始化业务库表
 */

public class BizModelErInitHelper
{

    private static final Log LOG = LogFactory.getLog(BizModelErInitHelper.class);

    /**
     * First placeholder is the app prefix and the second a digit string; see initTabName.
     */
    private static final String TABLE_TMP = "t_%s_er_%s";

    /**
     * fillTableInfo sends this type for relation models and DATAMODEL_STRUCT for all others.
     */
    private static final String ER_TYPE = "DataModel.Table";

    private static final String DATAMODEL_STRUCT = "DataModel.Struct";

    public static final String CREATE_COL_OTHER_TYPE = "Other";

    public static final Long TABLE_CATALOG=8160846473567851881L;

    /**
     * Sent as "status" only when the table info includes a catalog.
     */
    public static final String TABLE_STATUS = "2";
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BaseDataDivisionService.class);


    /**
     * Uses the business model row already held by the context when present; otherwise it loads
     * only name and dmcatalog_id from epbs_bizmodel by id.
     */
    private static ModelErResponse updateEpdmDataModel(DataModelMsErHelper dataModelMsErHelper,BizModelContext context)
    {
        BizModelBean bizModel = context.getBizModelBean();
        DynamicObject dynamicObject = context.getBizModelDy() != null ? context.getBizModelDy() :
                BusinessDataServiceHelper.loadSingle(bizModel.getModelCache().getMetaDataEntity("epbs_bizmodel"),
                "name,dmcatalog_id", new QFilter("id", "=", bizModel.getId()).toArray());
        //修改EpdmDataModel
        EPDMDataResponse<Map<String, Object>> modifyResponse = dataModelMsErHelper.modifyInfo(MapInitHelper.ofMap(
                //original
                "model", bizModel.getDataModelId(),
                //changed
                "name", dynamicObject.get("name"),
                "catalog", dynamicObject.getLong("dmcatalog_id")));
        // A failed modify throws before any table save is attempted.
        if (!modifyResponse.isSuccess())
        {
            throw new KDBizException(modifyResponse.getMessage());
        }

        // Continues on the same save path as a new model; because the data-model id is set, that
        // path skips saveDb and only starts the reverse call.
        return saveEpdmDataModel(dataModelMsErHelper,context);
    }

    private static  ModelErResponse saveEpdmDataModel(DataModelMsErHelper dataModelMsErHelper,BizModelContext context){

        BizModelBean bizModel = context.getBizModelBean();

        ModelErResponse modelErResponse = new ModelErResponse();

        // 业务库表名为空时，按TABLE_TMP生成业务库表名
        String tbName = bizModel.getCube();
        // With no stored cube name a new one is generated on each call.
        if(StringUtils.isEmpty(tbName)){
            tbName = initTabName(bizModel.getModelCache().getModel().getSrcAppNum());
        }

        // 组装库表信息
        Map<String, Object> tableInfos = new HashMap<>(16);
        // The app number is lowercased with the English locale and sent as both "biz" and "appid".
        fillTableInfo(tableInfos, tbName, bizModel.getModelCache().getModel().getSrcAppNum().toLowerCase(Locale.ENGLISH),bizModel);

        // Business columns come first; system columns are appended after them, so the column order
        // sent is fixed.
        List<Map<String, Object>> details = getFields(bizModel);
        // 关系模型时，创建业务库表列：ID、创建人、创建时间、更新人、更新时间、数据源类型、数据源系统、采集任务、批次号、采集时间
        if (bizModel.isRelationModel())
        {
            // Relation models get an ID column, five extra columns when the source is EDAH, then
            // the nine audit and collection columns from initTlCols.
            details.add(ErTableColEnum.ID.toMap());
            if (bizModel.getModelSource() == BizModelSourceEnum.EDAH)
            {
                details.add(ErTableColEnum.FTRANSDIRECTION.toMap());
                details.add(ErTableColEnum.FBOOKEDDATE.toMap());
                details.add(ErTableColEnum.FRULEVERSION.toMap());
                details.add(ErTableColEnum.FCDCTASKID.toMap());
                details.add(ErTableColEnum.FDELETED_FLAG_CK.toMap());
            }
            initTlCols(details);
        }
        else if (bizModel.isMultiAndNotExtModel())
        {
            // Non-extended multi models get only the money column added.
            details.add(ErTableColEnum.FMONEY.toMap());
        }
        tableInfos.put("details", details);
        // 调用数据模型接口保存库表

        EPDMDataResponse<Map<String, Object>> epdmDataResponse = dataModelMsErHelper.save(tableInfos);
        // Only code 200 is acted on. Any other code returns the response with CREATE_TB_ERROR as
        // its error message.
        if(epdmDataResponse.getCode() == 200) {
            // Only code 200 is acted on; the new data-model id is read from the response only when
            // the business model had none, i.e. its id is 0.
            if(bizModel.getDataModelId() == 0 && epdmDataResponse.getData() != null) {
                Long dataModelId = (Long)epdmDataResponse.getData().get("id");
                // Writes the table name and new id onto the business model row and fills
                // modelErResponse with either the table name or CREATE_TB_ERROR.
                doSaveToResponse(bizModel.getId(), dataModelId, bizModel.getModelCache(), tbName, modelErResponse);
                //对iscdatasave接口的调用整体进行异步执行
                asyncIscReverse(dataModelId);
            }
            else {
                asyncIscReverse(bizModel.getDataModelId());
            }
        }
        else
        {
            // No exception is thrown here; initErBase checks getErrorMsg to decide whether to go
            // on with the union step.
            modelErResponse.setErrorMsg(ErModelErrorEnum.CREATE_TB_ERROR.getDesc());
        }
        return modelErResponse;
    }

    public static ModelErResponse initErBase(BizModelContext context)
    {
        BizModelBean bizModel = context.getBizModelBean();
        DataModelMsErHelper dataModelMsErHelper = new DataModelMsErHelper();
        ModelErResponse modelErResponse;
        // A non-empty data-model id selects the update path, which modifies name and catalog
        // before saving.
        if (IDUtils.isNotNull(bizModel.getDataModelId())) {
            modelErResponse = updateEpdmDataModel(dataModelMsErHelper,context);
        }
        else
        {
            modelErResponse = saveEpdmDataModel(dataModelMsErHelper,context);
        }
        //判断bizModel是否组合模式，并与emr同步创建数据模型
        if (bizModel.isUnion() && modelErResponse.getErrorMsg() == null)
        {
            Long dataModelId = bizModel.getDataModelId();
            // After a first creation the bean still holds the old empty id, so the id that saveDb
            // wrote is read back from epbs_bizmodel.
            if (!IDUtils.isNotNull(dataModelId))
            {
                dataModelId = BusinessDataServiceHelper.loadSingle(bizModel.getModelCache().getMetaDataEntity("epbs_bizmodel"),
                        "datamodelid", new QFilter("id", "=", bizModel.getId()).toArray()).getLong("datamodelid");
            }
            // 调用DataModel接口，保存联合模型到数据模型
            EPDMDataResponse<Map<String, Object>> unionModelResponse = dataModelMsErHelper.saveUnionModelFromEmr(
                    dataModelId,
                    bizModel.getId(),
                    bizModel.getNumber());
            // Any non-200 code aborts with the service's message.
            if (unionModelResponse.getCode() != 200)
            {
                throw new KDBizException(unionModelResponse.getMessage());
            }
        }
        // The cache is invalidated before the FAH step and again after it, so neither the FAH step
        // nor later readers use a cache entry built before these writes.
        EpbsModelCacheHelper.invalidateModelKeyById(context.getModelId());
        FahService.getInstance().enableBizModelToFah(context.getBizModelBean());
        EpbsModelCacheHelper.invalidateModelKeyById(context.getModelId());
        return modelErResponse;
    }

    /**
     * Runs on the common thread pool; the caller does not wait, and any failure is only logged.
     */
    private static void asyncIscReverse(Long datamodelid){
        EpbsThreadPools.commonExecute(()->{
            doIscReverse(datamodelid);
        });
    }

    /**
     * Every failure is logged at info level and swallowed. params starts as an empty map so the
     * catch block can still log it if building the parameters throws.
     */
    public static void doIscReverse(Long datamodelid){
        HashMap<String, Object> params = new HashMap<>(16);
        try {
            DataModelMsErHelper dataModelMsErHelper = new DataModelMsErHelper();
            params = dataModelMsErHelper.getIscReverseParam(datamodelid,"");
            LOG.info("[iscReverse-in]"+ JSON.toJSONString(params));
            EPDMDataResponse<Map<String, Object>> iscReverseResponse = dataModelMsErHelper.iscReverse(params);
            LOG.info("[iscReverse-out]"+JSON.toJSONString(iscReverseResponse));
            if(!iscReverseResponse.isSuccess()){
                LOG.info("[iscReverse-ERROR] is not Success! "+JSON.toJSONString(iscReverseResponse));
            }
        } catch (Exception e){
            LOG.info("[iscReverse-ERROR] Exception! "+JSON.toJSONString(params)+"[ex]" + e);
        }

    }

    /**
     * A blank table name from saveDb, whether from a missing row or a failed save, is reported as
     * CREATE_TB_ERROR; otherwise the table name and refresh columns are copied across.
     */
    private static  void doSaveToResponse(long bizmodelId,Long datamodelid,EpbsModelCache modelCache,String tbName,ModelErResponse modelErResponse){
        //数据库保存库表名
        ModelErResponse response = saveDb(bizmodelId, modelCache, tbName, datamodelid);
        if (kd.epm.epbs.common.util.StringUtils.isBlank(response.getTableName()))
        {
            modelErResponse.setErrorMsg(ErModelErrorEnum.CREATE_TB_ERROR.getDesc());
        }
        else
        {
            modelErResponse.setTableName(response.getTableName());
            modelErResponse.setRefreshCols(response.getRefreshCols());
        }
    }

    public static String convertFieldName(String number)
    {
        // No mapping is recorded when there is no RdComInfo.
        return convertFieldName(number, null);
    }

    public static String convertFieldName(String number, RdComInfo rdComInfo)
    {
        // Null or empty numbers are returned unchanged.
        if (kd.epm.epbs.common.util.StringUtils.isEmpty(number))
        {
            return number;
        }
        // Root-locale lowercasing keeps the result independent of the server locale; e.g. "Entity"
        // becomes "fentity".
        String field = "f" + number.toLowerCase(Locale.ROOT);
        // Records the original number to column name mapping when the caller supplied a mapping
        // map.
        if (null != rdComInfo && rdComInfo.getFieldMapping() != null)
        {
            rdComInfo.getFieldMapping().put(number, field);
        }
        return field;
    }

    /**
     * Builds one column map per dimension in collection order. i and j number the columns of the D
     * and U indexes; dTotal and uTotal sum their field sizes.
     */
    private static List<Map<String, Object>> getFields(BizModelBean bizModelBean)
    {

        Collection<IBizModelDim> bizModelDimCollection = bizModelBean.getBizModelDimCollection();
        List<Map<String, Object>> fields = new ArrayList<>(bizModelDimCollection.size());
        int i = 1;
        int j = 1;
        int dTotal = 0;
        int uTotal = 0;
        for (IBizModelDim bizModelDim : bizModelDimCollection)
        {
            Map<String, Object> detail = new HashMap<>(16);
            detail.put("srcfield", bizModelDim.getNumber());
            detail.put("field", bizModelDim.getDbFieldName());
            detail.put("content", bizModelDim.getName());
            DbFieldDateTypeEnum dbFieldDateTypeEnum = bizModelDim.getDbFieldDateTypeEnum();
            detail.put("datatype", dbFieldDateTypeEnum.getNumber());
            // A length is sent only for VARCHAR columns.
            if (DbFieldDateTypeEnum.VARCHAR == dbFieldDateTypeEnum)
            {
                int fieldSize = bizModelDim.getFieldSize();
                detail.put("datalen", fieldSize);
            }
            // Metric and non-metric dimensions get different label codes, translated through
            // DataModelHelper.
            if (bizModelDim.isMetric())
            {
                detail.put("label", DataModelHelper.transLabelValueByApi("2"));
            }
            else
            {
                detail.put("label", DataModelHelper.transLabelValueByApi("1"));
            }
            detail.put("required", bizModelDim.getMustInput());
            detail.put("isprimary", "N");
            detail.put("type", CREATE_COL_OTHER_TYPE);
            detail.put("remark", bizModelDim.getNameString());
            if(bizModelDim.isFromDomain())
            {
                // For domain dimensions the column default is the number of the dimension's
                // default member, if it has one.
                MemberBean defaultMember = bizModelDim.getDefaultMember();
                if(defaultMember!=null)
                {
                    //业务字段默认值（来源于维度默认成员的编码）
                    detail.put("defvalue", defaultMember.getNumber());
                }
            }
            detail.put("storagetype", bizModelDim.getBizModelStorageType().getValue());
            List<String> uniquecheckList = bizModelBean.getUniquecheckList();
            // uniquecheckList holds dimension ids as strings; being in it marks the column unique.
            int index = uniquecheckList.indexOf(bizModelDim.getId().toString());
            if (index >= 0)
            {
                detail.put("isunique", true);
            }
            else
            {
                detail.put("isunique", false);
            }
            DimTypeEnum dimType = bizModelDim.getDimType();

            // Domain dimensions other than From and Route go to index D; other dimensions go to
            // index U only if they are unique-checked. A domain dimension that is also
            // unique-checked still goes to D. The total grows even past the limit, so after it
            // first exceeds 600 no later column of that group is indexed. For example, sizes 200,
            // 300, 150 and 50 give totals 200, 500, 650 and 700, so only the first two get idxord
            // 1 and 2.
            if (bizModelDim.isFromDomain() && dimType != DimTypeEnum.From && dimType != DimTypeEnum.Route)
            {
                dTotal +=  bizModelDim.getFieldSize();
                if (dTotal <= 600)
                {
                    detail.put("idxname",  "D");
                    detail.put("idxord", i++);
                }
            }
            else if (index >= 0)
            {
                uTotal +=  bizModelDim.getFieldSize();
                if (uTotal <= 600)
                {
                    detail.put("idxname",  "U");
                    detail.put("idxord", j++);
                }
            }
            fields.add(detail);
        }
        return fields;
    }

    /**
     * "number" defaults to the table name but is replaced by the business model number for union
     * models, while "table" is always the table name. bizext joins the model, domain and business
     * model ids with commas.
     */
    private static void fillTableInfo(Map<String, Object> tableInfos, String tbName, String appNum,BizModelBean bizModelBean)
    {
        tableInfos.put("number", tbName);

        if(bizModelBean.isUnion()){
            tableInfos.put("number", bizModelBean.getNumber());
        }

        tableInfos.put("name", bizModelBean.getNameString());
        tableInfos.put("table", tbName);
        tableInfos.put("bizext", bizModelBean.getModelCache().getModel().getId() + "," + bizModelBean.getBizModelDomainId() + "," + bizModelBean.getId());
        if (bizModelBean.isRelationModel())
        {
            tableInfos.put("type", ER_TYPE);
        }else{
            tableInfos.put("type", DATAMODEL_STRUCT);
        }
        Long dmCatalogId = bizModelBean.getDmCatalogId();
        //业务库表信息(数据模型)添加业务库表目录、备注(应用)字段
        if(IDUtils.isNotNull(dmCatalogId)){


            tableInfos.put("catalog",String.valueOf(dmCatalogId));
            tableInfos.put("biz",appNum);
            BizModelDomainBean domainBean = bizModelBean.getDomainBean();
            ModelBean model = bizModelBean.getModelCache().getModel();
            String remark = String.format(
                    ResManager.loadKDString("体系：%1$s（%2$s）；业务模型：%3$s（%4$s）；模型：%5$s（%6$s）。",
                            "BizModelErInitHelper_1", "epm-epbs-business"),
                    model.getNameString(),
                    model.getShowNumber(),
                    domainBean.getNameString(),
                    domainBean.getNumber(),
                    bizModelBean.getNameString(),
                    bizModelBean.getNumber());
            tableInfos.put("remark",remark);
            tableInfos.put("appid",appNum);
            // Expire, security, version and status are fixed values sent the same way for every
            // table.
            tableInfos.put("expire",Integer.MAX_VALUE);
            tableInfos.put("security",0);
            tableInfos.put("version","V01");
            tableInfos.put("status",TABLE_STATUS);
        }else {
            throw new KDBizException(ResManager.loadKDString("所属模型集不能为空。",
                    "BizModelErInitHelper_7",
                    "epm-epbs-business"));
        }
    }

    /**
     * Takes at most three characters of the app number and appends the millisecond time with
     * leading digits cut, plus three random digits. For "abcd" it uses "abc" and drops three time
     * digits, leaving 10 digits plus 3 random ones for a 13-digit time. For "bg" it drops two,
     * giving "t_bg_er_" followed by 11 plus 3 digits. Two calls in the same millisecond differ
     * only by the random digits.
     */
    public static String initTabName(String appNum)
    {
        int appLen = appNum.length();
        String timeStr = String.valueOf(System.currentTimeMillis());
        String randomNum = RandomStringUtils.randomNumeric(3);
        if (appLen > 3)
        {
            return String.format(TABLE_TMP, appNum.substring(0, 3), timeStr.substring(3) + randomNum);
        }
        else
        {
            return String.format(TABLE_TMP, appNum, timeStr.substring(appLen) + randomNum);
        }
    }

    /**
     * Appends nine audit and collection columns in fixed order after any EDAH columns.
     */
    private static void initTlCols(List<Map<String, Object>> details)
    {
        details.add(ErTableColEnum.CREATOR.toMap());
        details.add(ErTableColEnum.CREATETIME.toMap());
        details.add(ErTableColEnum.MODIFIER.toMap());
        details.add(ErTableColEnum.MODIFYTIME.toMap());
        details.add(ErTableColEnum.SOURCETYPE.toMap());
        details.add(ErTableColEnum.SOURCESYSTEM.toMap());
        details.add(ErTableColEnum.COLLECTTASK.toMap());
        details.add(ErTableColEnum.BATCHNO.toMap());
        details.add(ErTableColEnum.COLLECTTIME.toMap());
    }



    /**
     * A missing business model row or any save exception yields an empty table name, which
     * doSaveToResponse turns into CREATE_TB_ERROR; the exception itself is dropped.
     */
    private static ModelErResponse saveDb(long bizmodelId, EpbsModelCache modelCache, String tbName,Long datamodelid)
    {
        ModelErResponse modelErResponse = new ModelErResponse();
        // 保存业务模型的业务库表名称
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bizmodelId,
                modelCache.getMetaDataEntity("epbs_bizmodel"));
        if (dynamicObject != null)
        {
            dynamicObject.set("cubenumber", tbName);
            dynamicObject.set("datamodelid", datamodelid);
            try
            {
                // 保存成功，则返回
                SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
                modelErResponse.setTableName(tbName);
            }
            catch (Exception e)
            {
                modelErResponse.setTableName("");
            }
        }
        else
        {
            modelErResponse.setTableName("");
        }
        return modelErResponse;
    }

    /**
     * Makes one field per dimension in collection order, named by convertFieldName. NUMBER and
     * CURRENCY map to BigDecimal, DATETIME to Timestamp and all else to String. The third Field
     * argument is true only for extended multi models.
     */
    public static RowMeta createRowMeta(BizModelBean bizModelBean,String pkIdNum) {

        List<Field> fields = new ArrayList<>(16);
        boolean useMultiCube = bizModelBean.isExtMultiModel();
        bizModelBean.getBizModelDimCollection().forEach(dim -> {
            DataType dataType;
            switch (dim.getDataType()) {
                case NUMBER:
                case CURRENCY:
                    dataType = DataType.BigDecimalType;
                    break;
                case DATETIME:
                    dataType = DataType.TimestampType;
                    break;
                default:
                    dataType = DataType.StringType;
                    break;
            }
            fields.add(new Field(convertFieldName(dim.getNumber()), dataType, useMultiCube));
        });

        // Extended multi models get the primary-key column, named pkIdNum and of type Long, as the
        // last field.
        if(bizModelBean.isExtMultiModel()){
            fields.add(new Field(pkIdNum, DataType.LongType, false));
        }
        return new RowMeta(fields.toArray(new Field[0]));
    }

}
