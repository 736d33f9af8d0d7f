package kd.epm.epbs.business.model.transfer.export.action;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.integratedmode.ComboModelExportImportService;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.common.util.IDUtils;

import org.apache.commons.io.FileUtils;

public abstract class BizModelExportAction extends BaseExportAction{
    public BizModelExportAction(ModelExportContext exportContext, String entityKey) {
        super(exportContext, entityKey);
    }

    @Override
    protected QFilter getExportQFilter() {
        // Narrows the base filter to records whose id is among the context's business-model ids.
        return super.getExportQFilter().and("id", "in", getExportContext().getBizModelIds());
    }


    /**
     * Shared across every page this instance reads; a repeated business model number overwrites
     * the earlier JSON.
     */
    JSONObject unionModelMap=new JSONObject();
    /**
     * 业务模型多组合模型，需要生成一份组合模型配置
     */
    @Override
    protected DynamicObject[] getExportDys(String fields,int pageIndex,int pageSize) {
        DynamicObject[] dys = super.getExportDys(fields,pageIndex,pageSize);
        if(dys!=null){
            //获取多组合的组合模型ID
            for (DynamicObject dy : dys) {
                if(dy.getBoolean("isunion")){
                    long unionModelId = dy.getLong("unionmodelid");
                    // Union records whose combination model id is not set, as judged by IDUtils,
                    // add no entry.
                    if(IDUtils.isNotNull(unionModelId)){
                        String json= ComboModelExportImportService.exportComboModel(unionModelId);
                        unionModelMap.put(dy.getString("number"),json);
                    }
                }
            }
        }
        return dys;
    }

    @Override
    protected void beginAction() throws IOException {
        super.beginAction();
        // The file is created only when at least one combination model was collected.
        if(unionModelMap.size()>0){
            File targetFile = new File(getExportContext().getGenDataDir(), "config@unionmodel.json");
            FileUtils.writeByteArrayToFile(targetFile, unionModelMap.toJSONString().getBytes());
        }
    }
}
