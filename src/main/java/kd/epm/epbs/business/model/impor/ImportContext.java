/*
 * Base for Excel imports of rows of type T. A subclass supplies the default headers, and the
 * template entity (file name, sheet title, headers) is built from them for import or export.
 * readExcelData streams each uploaded file through a SheetHandler. The handler captures the header
 * row, checks it against the template headers, and collects data rows up to a limit. Any failure
 * is converted into a KDBizException with a user-facing message.
 */
package kd.epm.epbs.business.model.impor;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.util.ImportUtil;

import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;

/**
 * 导入上下文
 *
 */
public abstract class ImportContext<T> {

    /**
     * 设置要导入的文件name
     */
    public  String getTemplateName(){
        // Subclasses override this to fill the %s in the template name and sheet title.
        return "";
    }

    /**
     * 表头所在行索引
     */
    private int headerRowIndex = 2;

    /**
     * Compared with each parsed row's number to decide which row is the header; defaults to 2.
     */
    public int getHeaderRowIndex() {
        return headerRowIndex;
    }

    public void setHeaderRowIndex(int headerRowIndex) {
        this.headerRowIndex = headerRowIndex;
    }

    /**
     * 导入限制
     */
    private int limit = 500000;

    /**
     * Maximum data rows per file; the check is rows.size() > limit, so exactly the limit is still
     * accepted.
     */
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * 成员操作类型
     */
    private MemberOperEnum operation = MemberOperEnum.ADD;

    public void setOperationType(MemberOperEnum operation) {
        this.operation = operation;
    }

    /**
     * A null set through setOperationType is read back as ADD.
     */
    public MemberOperEnum getOperationType() {
        if (this.operation == null) {
            this.operation = MemberOperEnum.ADD;
        }

        return this.operation;
    }

    /**
     * 模板头部数据，进行了封装
     */
    public ImportEntity getTemplateData(boolean isImport) {
        return createTemplateData(isImport);
    }

    /**
     * 实际创建模板头部数据，进行了封装
     */
    protected ImportEntity createTemplateData(boolean isImport) {
        ImportEntity importData = new ImportEntity();
        importData.setShowNumberRow(true);
        // 模板类型 导入 or 导出
        if (isImport) {
            importData.setTemplateName(String.format(ResManager.loadKDString("%s导入模板", "ImportTemplateHeader_26", "epm-epbs-formplugin", new Object[0]), getTemplateName()));
            importData.setSheetTitle(String.format(ResManager.loadKDString("%s—导入", "ImportTemplateHeader_25", "epm-epbs-formplugin", new Object[0]), getTemplateName()));
        } else {
            importData.setTemplateName(String.format(ResManager.loadKDString("%s导出数据", "ImportTemplateHeader_24", "epm-epbs-formplugin", new Object[0]), getTemplateName()));
            importData.setSheetTitle(String.format(ResManager.loadKDString("%s—导出", "ImportTemplateHeader_23", "epm-epbs-formplugin", new Object[0]), getTemplateName()));
        }
        importData.setSheetHeaderMap(getHeaderData());
        return importData;
    }

    /**
     * 模板表头数据，默认取默认表头
     */
    protected Map<String, Header> getHeaderData() {
        return getDefaultHeaderData();
    }

    protected abstract Map<String, Header> getDefaultHeaderData();

    /**
     * 表头列名与列索引的映射
     */
    protected Map<String, Integer> getHeaderMap(ImportEntity importData) {
        // Inverts the header map: a sheet entry with key "3" and column name "number" becomes
        // "number" mapped to 3. Keys must parse as integers, and a repeated column name keeps the
        // last index.
        Map<String, Integer> headerMap = Maps.newHashMapWithExpectedSize(importData.getSheetHeaderMap().size());
        for (Map.Entry<String, Header> headerEntry : importData.getSheetHeaderMap().entrySet()) {
            headerMap.put(headerEntry.getValue().getColumnNum(), Integer.parseInt(headerEntry.getKey()));
        }
        return headerMap;
    }

    /**
     * Final and returned directly by the getter, so callers add to this same list.
     */
    private final List<T> excelDataList = new ArrayList<>(10);

    public List<T> getExcelDataList(){
        return excelDataList;
    }

    /**
     * 设置选项（是否）结构
     */
    protected void inputYesAndNo(Map<Integer, String[]> comboBoxList, Map<String, Integer> headerMap, String fieldKey) {
        // The yes/no choices are added only when the field has a column; unknown field keys are
        // ignored.
        Integer colIndex = headerMap.get(fieldKey);
        if (colIndex != null) {
            comboBoxList.put(colIndex, new String[]{formatInputYes(), formatInputNo()});
        }
    }

    /**
     * 读取上传的excel文件数据
     */
    public List<WorkBookData> readExcelData(List<String> uids) {
        // 检查上传的文件
        checkInputStream(uids);
        // 读取Excel数据
        ExcelReader reader = new ExcelReader();
        List<WorkBookData> workBookDataList = new ArrayList<>(10);
        // Streams are opened for every uid up front; each one is read and then closed in turn
        // below.
        List<InputStream> inputStreamList = ImportUtil.getImportStreams(uids);
        // 逐个读取上传的文件
        for (InputStream is : inputStreamList) {
            // 用来接收行数据
            List<Map<Integer, String>> rows = new ArrayList<>(64);
            // A fresh row list per file, so the limit is counted per file, not across files.
            WorkBookData workBookData = new WorkBookData(rows);
            try {
                SheetHandler sheetHandler = new SheetHandler() {
                    @Override
                    public void handleRow(ParsedRow row) {
                        // "_SYS_HIDEN_"开头的sheet页不读取跳过
                        if (getSheetName().startsWith("_SYS_HIDEN_")) {
                            // Sheets whose names start with "_SYS_HIDEN_" contribute neither a
                            // header nor rows.
                            return;
                        }
                        // 当前行数据
                        // < 列索引, 行值 >
                        Map<Integer, String> data = row.getData();
                        // 当前行号
                        int rowIndex = row.getRowNum();
                        // 设置表头
                        if (rowIndex == ImportContext.this.getHeaderRowIndex()) {
                            // The template check runs as soon as the header row is read; its
                            // exception escapes the handler and reaches the catch below.
                            workBookData.setHeadMap(data);
                            // 检查模版格式
                            ImportContext.this.checkWorkBookStyle(workBookData);
                        }
                        // 先放入当前行数据
                        if (rowIndex >= 4) {
                            // Only rows numbered 4 and above are collected as data.
                            rows.add(data);
                            int limit = ImportContext.this.getLimit();
                            // 超出limit限制
                            if (rows.size() > limit) {
                                throw new KDBizException(String.format(ResManager.loadKDString("最多可以导入%s行数据。", "ImportBeforeDoCheck_2", "epm-epbs-business", new Object[0]), limit));
                            }
                        }
                    }
                };
                sheetHandler.setReadOriginalNum(Boolean.TRUE);
                sheetHandler.setInterrupt(false);
                reader.read(is, sheetHandler);
            } catch (Exception e) {
                // An input that is not an Office XML file is reported as an expired upload cache.
                if (e instanceof NotOfficeXmlFileException) {
                    throw new KDBizException(ResManager.loadKDString("文件缓存已过期，请重新上传使用。", "DimMemImportBasePlugin_5", "epm-epbs-formplugin", new Object[0]));
                }
                if (e instanceof KDBizException) {
                    // Business errors such as the row limit or a missing column are rethrown as
                    // they are, so their messages reach the user.
                    throw (KDBizException) e;
                } else {
                    throw new KDBizException(ResManager.loadKDString("上传文件包含不正确的格式文件，请下载正确的格式模板。", "DimMemImportBasePlugin_6", "epm-epbs-formplugin", new Object[0]));
                }
            } finally {
                // Closed in finally, so each stream is released whether reading succeeded or
                // failed.
                POIUtils.safeClose(Collections.singletonList(is));
            }
            // Reached only when the file was read without error.
            workBookDataList.add(workBookData);
        }

        return workBookDataList;
    }

    /**
     * 检查上传的文件
     */
    protected void checkInputStream(List<String> uids) {
        // A null or empty uid list is rejected before any stream is opened.
        if (uids == null || uids.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请上传要导入的数据文件。", "DimMemImportBasePlugin_8", "epm-epbs-formplugin", new Object[0]));
        }
    }

    /**
     * 检查导入模版格式
     */
    protected void checkWorkBookStyle(WorkBookData workBookData) {
        try {
            // 表头检查
            Map<Integer, String> headRow = workBookData.getHeadMap();
            if (headRow == null) {
                throw new KDBizException(ResManager.loadKDString("上传的文件中缺少表头信息，请下载正确的格式模板。", "DimMemImportBasePlugin_9", "epm-epbs-formplugin", new Object[0]));
            }
            // The template is rebuilt for each check and kept on the workbook for later use.
            ImportEntity importHead = getTemplateData(true);
            workBookData.setImportHead(importHead);
            Map<String, Header> memHead = importHead.getSheetHeaderMap();

            for (Header header : memHead.values()) {
                // Each template column name must appear somewhere among the header values; column
                // order and extra columns are not checked.
                if (!headRow.containsValue(header.getColumnNum())) {
                    throw new KDBizException(String.format(ResManager.loadKDString("上传文件缺少%s列，请下载正确的格式模板。", "ImportContext_17", "epm-epbs-business", new Object[0]), header.getColumnNum()));
                }
            }
        } catch (Throwable e) {
            // Every throwable, including the KDBizExceptions above, is rewrapped with only its
            // message.
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 转义关系 标识是
     */
    public static String formatInputYes() {
        // The Yes option carries "1" in parentheses, and formatInputNo gives the No option "0".
        return String.format(ResManager.loadKDString("是(%s)", "RelationFieldImportContext_2", "epm-epbs-business", new Object[0]), "1");
    }

    /**
     * 转义关系 标识否
     */
    public static String formatInputNo() {
        return String.format(ResManager.loadKDString("否(%s)", "RelationFieldImportContext_3", "epm-epbs-business", new Object[0]), "0");
    }
}
