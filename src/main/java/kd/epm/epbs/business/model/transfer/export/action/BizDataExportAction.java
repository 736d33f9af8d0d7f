/*
 * Writes the data of each enabled business model in the export context to its own UTF-8 text file
 * in the generated-data directory, one JSON array per line with a header array first. Relation
 * models are read as a stream through the business-model query service, and multi-dimensional
 * models through an OLAP select command on the model's connection. A model of neither kind still
 * gets an empty file, because the file is opened before the branch. Any query or read failure is
 * rethrown unchecked, which stops the loop over the remaining models.
 */
package kd.epm.epbs.business.model.transfer.export.action;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.epm.epbs.business.model.member.BaseDataMemberService;
import kd.epm.epbs.business.model.transfer.context.ModelExportContext;
import kd.epm.epbs.business.mservice.BizDataModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.mservice.BizResultDataSet;
import kd.epm.epbs.business.mservice.helper.BizModelQueryServiceHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.metric.RelationMetricDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.JSONUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class BizDataExportAction {
	private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(BaseDataMemberService.class);
	private final ModelExportContext exportContext;

	public BizDataExportAction(ModelExportContext modelContext) {
		this.exportContext = modelContext;
	}

	public void doAction() {
		Set<Long> bizModelIds = exportContext.getBizModelIds();

		long modelId = exportContext.getModelId();
		EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
		bizModelIds.forEach(bizModelId -> {
			BizModelBean bizModel = modelCache.getBizModelById(bizModelId);
			// Disabled models return before the file is opened, so they leave no file behind.
			if(!bizModel.isEnable()){
				return;
			}
			// Row cap per model, reset for each model; the OLAP branch may multiply it for
			// extended multi models.
			int top = 10000000;
			File file = new File(exportContext.getGenDataDir(), FilenameUtils.getName(String.format("data@%1$s.txt", bizModel.getNumber())));

			try(FileOutputStream out = FileUtils.openOutputStream(file);
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out, StandardCharsets.UTF_8);
				BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter)) {
				ObjectMapper mapper = JSONUtils.getMapper();

				if(bizModel.isRelationModel()){
					BizDataModelRequest request = new BizDataModelRequest(modelId, bizModelId);
					// Each enabled dimension is selected with its own number as the alias, so the
					// header names match the dimension numbers.
					List<BizDataModelRequest.SelectField> fields = bizModel.getBizModelDimCollection().stream().filter(IBizModelDim::getEnable).map(o -> new BizDataModelRequest.SelectField(o.getNumber(), o.getNumber())).collect(Collectors.toList());
					request.setSelects(fields);
					request.setTop(top);
					request.setIgnoreId(true);
					BizDataModelResponse response = BizModelQueryServiceHelper.queryStream(request);
					// An unsuccessful response aborts the export as a read error does.
					if(response.isSuccess()){
						try(BizResultDataSet dataSet = response.getData()){
							if(dataSet != null){


								// The header line is the JSON array of field names taken from the
								// result's row metadata, written before any data row.
								String header = mapper.writeValueAsString(Arrays.stream(dataSet.getRowMeta().getFields()).map(Field::getName).collect(Collectors.toList()));
								writeData(bufferedWriter, header);
								while (dataSet.hasNext()){
									Row row = dataSet.next();
									// Only AbstractRow exposes its values array, so rows of any
									// other type are skipped without being written.
									if(row instanceof AbstractRow){
										Object[] values = ((AbstractRow) row).values();
										String data = mapper.writeValueAsString(values);
										writeData(bufferedWriter, data);
									}
								}
							}

						}catch (Exception e){
							// A query or read error aborts the export rather than leave a partial file.
							log.error("export data:"+ e);
							throw new RuntimeException(e);
						}
					}else{
						// The service's message is surfaced as a business exception, and the file
						// stays empty.
						throw new KDBizException(response.getMessage());
					}



				}else if(bizModel.isMultiModel()){
					SelectCommandInfo selectInfo = new SelectCommandInfo();
					// Only enabled non-metric dimensions are selected as dimensions; metrics are
					// handled as measures below.
					selectInfo.setDimensions(bizModel.getBizModelDimCollection().stream().filter(o -> !o.isMetric() && o.getEnable()).map(IBaseBizModelDim::getNumber).collect(Collectors.toList()));

					// For an MDD source all values sit in the single money measure; an extended
					// multi model also selects the metric as a dimension, so each cell yields one
					// row per metric field and the cap grows, e.g. 3 metric fields give 30000000.
					if(bizModel.getDataSourceTypeEnum() == DataSourceTypeEnum.MDD){
						selectInfo.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());

						if(bizModel.isExtMultiModel()){

							top = top*bizModel.getMetricFields().size();
							selectInfo.addDims(RelationMetricDim.NUMBER);
						}
					}else {
						// For other sources each enabled metric field becomes its own measure
						// column.
						List<String> measures = bizModel.getMetricFields().stream().filter(IBizModelDim::getEnable).map(IBaseBizModelDim::getNumber).collect(Collectors.toList());
						selectInfo.setMeasures(measures);
					}
					// Null cells and dynamically calculated results are left out, so only stored
					// values are exported.
					selectInfo.setExcludeNull(true);
					selectInfo.setExcludeDynamicCalcResult(true);
					selectInfo.setTop(top);
					OlapCommand queryCmd = new OlapCommand(bizModel.getOlapConnection(), selectInfo);
					try(OlapDataReader olapDataReader = queryCmd.executeReader(StringMetadataBuilder.INSTANCE)){
						// The header lists measures first and then dimensions, in the order
						// selectInfo holds them.
						List<String> headers = new ArrayList<>(selectInfo.getMeasures());
						headers.addAll(selectInfo.getDimensions());
						String header = mapper.writeValueAsString(headers);
						writeData(bufferedWriter, header);
						while (olapDataReader.next()){
							// A fresh array sized to the reader's field count is filled for each
							// row and serialized immediately.
							Object[] values = new Object[olapDataReader.getFieldCount()];
							olapDataReader.getValues(values);
							String data = mapper.writeValueAsString(values);
							writeData(bufferedWriter, data);
						}
					}catch (Exception e){
						log.error("export data:"+ e);
						throw new RuntimeException(e);
					}
				}

			}catch (IOException e){
				// Failures opening or writing the file are wrapped unchecked as well.
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Writes one record per line; subclasses can override this to change how each line is written.
	 */
	protected void writeData(BufferedWriter bufferedWriter, String values) throws IOException {
		bufferedWriter.write(values);
		bufferedWriter.newLine();
	}
}
