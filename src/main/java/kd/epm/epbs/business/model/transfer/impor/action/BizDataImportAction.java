/*
 * Reads a UTF-8 business-data file and writes its rows into one business model of the target
 * model. The first line is a JSON array of field names and each later line is a JSON array of
 * values in the same column order. Headers are matched to the model's dimensions and metrics, plus
 * a few fixed fields, to build the field list. Relational models send batches of 5000 rows through
 * the model save service, while multidimensional models write each batch through an OLAP writer
 * and then log a trace record. Any exception is rethrown as a KDBizException that carries the
 * original message.
 */
package kd.epm.epbs.business.model.transfer.impor.action;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.epbs.business.datatrace.DataTraceHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.model.transfer.context.ModelImportContext;
import kd.epm.epbs.business.mservice.BizDataModelCUDRequest;
import kd.epm.epbs.business.mservice.BizDataModelCUDResponse;
import kd.epm.epbs.business.mservice.helper.BizModelSaveServiceHelper;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.metric.RelationMetricDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.JSONUtils;

public class BizDataImportAction {
	private static final Log log = LogFactory.getLog(BizDataImportAction.class);

	/**
	 * Supplies the target model id, the old model id used as the trace source, and the error list
	 * that relational save failures are added to.
	 */
	private final ModelImportContext context;
	private final long               bizModelId;
	private final File               file;

	public BizDataImportAction(ModelImportContext context, long bizModelId, File file) {
		this.context   = context;
		this.bizModelId = bizModelId;
		this.file      = file;
	}

	public void doAction() {
		try (InputStream inputStream = Files.newInputStream(file.toPath());
			 BufferedReader br= new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
			EpbsModelCache modelCache = EpbsModelCacheHelper.get(context.getModelId());
			BizModelBean bizModel=modelCache.getBizModelById(bizModelId);

			// 首行为字段行
			String line = br.readLine();
			// An empty file returns without writing anything.
			if (line == null) {
				return;
			}
			Object[] headers = JSONUtils.parse(line, Object[].class);
			if (headers == null){
				throw new KDBizException(ResManager.loadKDString("导入业务数据文件格式有误，没找到字段行。",
					"BizDataImportAction_1",
					"epm-epbs-business"));
			}
			List<String> dims     = new ArrayList<>(16);
			List<String> measures = new ArrayList<>(16);
			// 定义字段
			List<Field> fields = new ArrayList<>(16);
			// Fields are added in header order because each later row is read by position against
			// this list. A header that matches nothing throws with the model number and the header
			// name. The "id" header gets a field but is added to neither dims nor measures.
			for (Object header : headers) {
				IBizModelDim bizModelDim=bizModel.getBizModelDim(header.toString());
				if (bizModelDim != null) {
					if (!bizModelDim.isMetric()) {
						dims.add(header.toString());
					} else {
						measures.add(header.toString());
					}
					fields.add(bizModelDim.getField());
				} else if (FacTabFieldDefEnum.FIELD_MONEY.getField().equals(header)) {
					// 金额字段
					fields.add(bizModel.getFMoneyField());
					measures.add(header.toString());
				} else if (RelationMetricDim.NUMBER.equals(header)) {
					// 底表多维模型的度量字段，添加为默认的维度字段
					fields.add(new Field(RelationMetricDim.NUMBER, DataType.AnyType));
					dims.add(header.toString());
				}else if("id".equals(header)) {
					fields.add(new Field("id", DataType.LongType));
				} else {
					throw new KDBizException(
						String.format(ResManager.loadKDString("模型“%1$s”不存在字段“%2$s”。",
							"BizDataImportAction_2",
							"epm-epbs-business"),
							bizModel.getNumber(), header));
				}
			}
			// 如果关系模型
			int batch=5000;
			// A model that is neither relational nor multidimensional reads only the header line.
			if (bizModel.isRelationModel()){
				BizDataModelCUDRequest request=new BizDataModelCUDRequest(context.getModelId(),bizModelId);
				RowMeta rowMeta=new RowMeta(fields.toArray(new Field[0]));
				while ((line=br.readLine())!=null){

					request.add(rowMeta,JSONUtils.parse(line,Object[].class));
					// The request is flushed each time it reaches exactly 5000 rows. For example,
					// 12000 data lines give two saves of 5000 here and a final save of 2000 after
					// the loop.
					if (request.getRows().size() == batch) {
						save(bizModel, request);
						// The same request object is reused, so its rows must be cleared or they
						// would be sent again with the next batch.
						request.getRows().clear();
					}
				}
				if (!request.getRows().isEmpty()) {
					save(bizModel, request);
				}
				// 如果多维模型
			}else  if (bizModel.isMultiModel()){
				SaveCommandInfo saveCommandInfo=new SaveCommandInfo();
				saveCommandInfo.setDimensions(dims);
				saveCommandInfo.setMeasures(measures);

				Set<String> cubeMeasures = OlapServiceHelper.getCubeMeasures(context.getModelId(), bizModel.getCube());
				// Each imported measure that is not itself a source measure has its source measure
				// name derived. If the cube has that source measure, it is fixed to the E11 event
				// code for the save.
				for (String measure : measures) {
					if (!FacTabFieldDefEnum.isSourceMeasure(measure)) {
						String srcMeasure = FacTabFieldDefEnum.getSourceMeasureName(measure);
						if (cubeMeasures.contains(srcMeasure)) {
							saveCommandInfo.addFixedMeasure(srcMeasure, EventTypeEnum.E11.getCode());
						}
					}
				}

				// 记录溯源数据，traceId等olap返回后再赋值
				TraceInfoParam traceInfo = new TraceInfoParam(EventTypeEnum.E11, ResManager.loadKDString("业务数据导入", "BizDataImportAction_3", "epm-epbs-business"));
				traceInfo.setSourceId(context.getOldModeId());

				OlapCommand saveCmd = new OlapCommand(bizModel.getOlapConnection(),saveCommandInfo);
				List<Object[]> newValuesList=new ArrayList<>(batch);
				while ((line=br.readLine())!=null){

					Object[] values=JSONUtils.parse(line,Object[].class);
					newValuesList.add(values);
					if (newValuesList.size()==batch){
						// A trace id is set on the command info before every batch, and the save
						// places it in the ext properties so it can be read back just below.
						OlapServiceHelper.setTraceId(saveCommandInfo, false);
						save(saveCmd, newValuesList);

						//记录溯源数据
						traceInfo.setOlapTraceId((String) saveCommandInfo.getExtProperties().get("traceId"));
						logDataTraceSafe(traceInfo);
						// Clearing the id keeps the shared trace object from carrying this batch's
						// id into the next record.
						traceInfo.setOlapTraceId(null);

						newValuesList.clear();
					}

				}
				if (!newValuesList.isEmpty()){
					OlapServiceHelper.setTraceId(saveCommandInfo, false);
					save(saveCmd, newValuesList);
					traceInfo.setOlapTraceId((String) saveCommandInfo.getExtProperties().get("traceId"));
					logDataTraceSafe(traceInfo);
					traceInfo.setOlapTraceId(null);
				}
			}
		} catch (Exception e) {
			// Business exceptions thrown above are wrapped again, so their message appears after
			// the import-failed prefix.
			throw new KDBizException(
				String.format(ResManager.loadKDString("导入业务数据失败：%s",
					"BizDataImportAction_4",
					"epm-epbs-business"),
					e.getMessage()));
		}

	}

	/**
	 * Each call builds a fresh trace record for its request. A failed response does not throw: the
	 * message is added to the context's errors and logged, and the import continues with the next
	 * batch.
	 */
	protected void save(BizModelBean bizModelBean, BizDataModelCUDRequest request) {
		// 记录溯源数据
		TraceInfoParam traceInfo = new TraceInfoParam(EventTypeEnum.E11, ResManager.loadKDString("业务数据导入", "BizDataImportAction_3", "epm-epbs-business"));
		traceInfo.setSourceId(context.getOldModeId());
		request.setTraceInfo(traceInfo);
		BizDataModelCUDResponse res = BizModelSaveServiceHelper.save(request);
		if (!res.isSuccess()) {
			String msg = bizModelBean.getNumber() + " import bizModel data error:" + res.getMessage();
			context.getErrorMsg().add(msg);
			log.error(msg);
		}
	}

	/**
	 * Write errors are logged and rethrown, so no trace record is logged for that batch.
	 */
	protected void save(OlapCommand cmd, List<Object[]> rows) {
		// Each batch gets its own writer, which is closed when the block ends, after the flush.
		try (OlapDataWriter writer = cmd.CreateWriter()) {
			for (Object[] row : rows) {
				writer.setValues(row);
			}
			writer.flush();
		} catch (Exception e) {
			log.error(e);
			throw new KDBizException(e.getMessage());
		}
	}

	/**
	 * Trace failures are only logged, so a trace error never stops a data import that has already
	 * been written.
	 */
	protected void logDataTraceSafe(TraceInfoParam traceInfo) {
		try {
			DataTraceHelper.logDataTrace(Collections.singletonList(traceInfo));
		} catch (Exception e) {
			log.error("logDataTrace error in BizDataImportAction multi-model path", e);
		}
	}
}
