/*
 * Runs an Excel import as a scheduled task and reports its outcome through the task's custom data.
 * execute gets a handler from the subclass, reads the workbooks listed under "excelUrlList"
 * through the handler's context, lets the handler process them, then gathers each workbook's
 * validation result into one serialized map. Progress is reported at 0, 10, 20, 99 and finally
 * 100. The map nested under "result" carries either "validResultMap" or "error".
 */
package kd.epm.epbs.business.impor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public abstract class ExcelImportTask extends AbstractTask {

	/**
	 * Subclasses build the handler from the task's request map; the same map later supplies
	 * "excelUrlList".
	 */
	protected abstract ExcelImportHandler<?, ?> getExcelImportHandler(Map<String, Object> requestData);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		Map<String, Object> data = new HashMap<String, Object>(16);
		Map<String, Object> result = new HashMap<String, Object>(16);
		// The outer map only wraps result, so entries added to result later, including by
		// customData, still reach feedbackCustomdata.
		data.put("result", result);
		try {
			feedbackProgress(0, ResManager.loadKDString("正在执行任务", "ModelImportTask_1", "epm-epbs-business", new Object[0]), null);
			ExcelImportHandler<?, ?> excelImportHandler = getExcelImportHandler(map);

			feedbackProgress(10);

			// 取excelUrl列表
			List<String> excelUrlList = (List<String>) map.get("excelUrlList");

			// 读文件
			List<WorkBookData> excelDataList = excelImportHandler.getContext().readExcelData(excelUrlList);
			feedbackProgress(20);

			excelImportHandler.execute(excelDataList);
			feedbackProgress(99);

			// 所有验证结果
			Map<Integer, ValidResult<String>> workBookDataValidResultMap = new HashMap<>(excelDataList.size());
			for (int i = 0; i < excelDataList.size(); i++) {
				ValidResult<String> validResult = excelDataList.get(i).getValidResult();
				if (validResult == null) {
					continue;
				}

				// 验证结果超过 50000 行时只保留前 50000 行
				Map<String, String> validResultMap = validResult.getValidResultMap();
				if (validResultMap != null && validResultMap.size() > 50000) {
					// Keeps the first 50000 entries in the source map's iteration order;
					// LinkedHashMap preserves that order, and the merge function never fires
					// because keys taken from a map are unique.
					validResultMap = validResultMap.entrySet().stream().limit(50000L).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));
					validResult.setValidResultMap(validResultMap);
				}

				// Keys are workbook indexes in excelDataList, so workbooks without a result leave
				// gaps, e.g. only 0 and 2 out of three workbooks.
				workBookDataValidResultMap.put(i, validResult);
			}
			result.put("validResultMap", ObjectSerialUtil.toByteSerialized(workBookDataValidResultMap));

			customData(result, excelImportHandler);
			feedbackCustomdata(data);
		} catch (Throwable e) {
			result.put("error", e.getMessage());
			feedbackCustomdata(data);
		}
		finally {
			feedbackProgress(100);
		}
	}

	/**
	 * Hook for subclasses to add entries to the result map after the validation results are
	 * stored; does nothing by default.
	 */
	protected void customData(Map<String, Object> data, ExcelImportHandler<?, ?> excelImportHandler) {

	}
}
