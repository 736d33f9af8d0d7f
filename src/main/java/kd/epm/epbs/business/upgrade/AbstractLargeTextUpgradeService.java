/*
 * Copies large text values from XML resources into database columns. excute reads a list resource
 * in which each line is a resource name, and dealOneFile parses each named file with external
 * entities disabled. For each longtextdata element, its attributes give the route key, table and
 * column, its pkcol children give the key columns, and its data child gives the value.
 * executeUpdateSql then runs one parameterised update per element. Subclasses supply the list path
 * and the class loader used for every resource lookup.
 */
package kd.epm.epbs.business.upgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.util.EpbsOperationResult;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 大字段值迁移，xml中格式为：
 * <?xml version="1.0" encoding="UTF-8"?>
 * <largetextdatas>
 * <longtextdata tablename="t_epbs_report" colname="f_epbs_reportdata" >
 * <pkcols>
 * <pkcol  name="fid" dbtype="12" index="0" value="12343" valuetype="long" />
 * <pkcol  name="fid2" dbtype="12" index="0" value="12343" valuetype="object" />
 * </pkcols>
 * <data><![CDATA[ "{"data":"dddddddddddddddddddd"}" ]]></data>
 * </longtextdata >
 * <longtextdata >
 * ...
 * </largetextdatas>
 */
public abstract class AbstractLargeTextUpgradeService implements IUpgrade {
    private static final Log log = LogFactory.getLog(AbstractLargeTextUpgradeService.class);

    /**
     * XML长文本数据节点名称
     */
    public static final String LONG_TEXT_DATA = "longtextdata";
    /**
     * @return XML文件名称列表
     */
    public abstract String getFileListPath();

    /**
     * This loader is used both for the list resource and for every XML file named in it.
     */
    public abstract ClassLoader getClassLoader();

    @Override
    public EpbsOperationResult excute() {
        String fileListPath = getFileListPath();
        // Lines are processed in order, and the first exception stops the loop. That exception is
        // logged and returned as an unsuccessful result with its message, so no later file is
        // read.
        try (
                InputStream in = getClassLoader().getResourceAsStream(fileListPath);
                BufferedReader bfReader = new BufferedReader(new InputStreamReader(in))
        ) {
            String line;
            while ((line = bfReader.readLine()) != null) {
                this.dealOneFile(line);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new EpbsOperationResult(false, e.getMessage());
        }
        return new EpbsOperationResult();
    }

    /**
     * 处理单个XML文件
     *
     * @param fileName 文件名
     * @throws DocumentException
     * @throws IOException
     * @throws SAXException
     */
    private void dealOneFile(String fileName) throws DocumentException, IOException, SAXException {
        List<Element> longTextDataList;
        try (
                InputStream in = getClassLoader().getResourceAsStream(fileName);
        ) {
            SAXReader saxReader = new SAXReader();
            // 禁止解析外部实体
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = saxReader.read(in);
            // Only direct children of the root named longtextdata are read; other elements are
            // ignored.
            longTextDataList = document.getRootElement().elements(LONG_TEXT_DATA);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
        for (Element element : longTextDataList) {
            Map<String, String> colMap = getNodeAttributes(element);
            List<Map<String, String>> pkList = getPkColList(element);
            // The text of the data child, CDATA content included, becomes the value written to the
            // column.
            String colValue = String.valueOf(element.element("data").getData());
            // An element with no attributes, no pkcol entries or empty text is skipped without
            // error.
            if (colMap.isEmpty() || pkList.isEmpty() || StringUtils.isEmpty(colValue)) {
                continue;
            }
            try {
                executeUpdateSql(colMap, pkList, colValue);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw e;
            }
        }
    }

    /***
     * 执行更新SQL
     * @param tableMap 表字段键值对
     * @param pkList 表主键键值对
     * @param fieldValue 字段值
     */
    private void executeUpdateSql(Map<String, String> tableMap, List<Map<String, String>> pkList, String fieldValue) {
        // The dbkey attribute selects the database route for both the table check and the update.
        // Table and column names go into the SQL text, while all values are bound as parameters.
        String dbkey = tableMap.get("dbkey");
        String tableName = tableMap.get("tablename");
        String colName = tableMap.get("colname");

        // A missing table makes the element a no-op rather than an error.
        boolean tableExist = DB.exitsTable(DBRoute.of(dbkey), tableName);
        if (!tableExist) {//表不存在忽略
            return;
        }
        List<Object> paramList = new ArrayList<>(10);
        StringBuilder sbf = new StringBuilder();
        sbf.append("update ");
        sbf.append(tableName);
        sbf.append(" set ");
        sbf.append(colName);
        sbf.append(" =? ");
        paramList.add(fieldValue);
        sbf.append("where ");
        // Each pkcol adds one equality condition joined by "and". paramList already holds the new
        // value, so a size above 1 means a key condition is already in the text. For example,
        // tablename t_epbs_report, colname f_epbs_reportdata and one long key fid=12343 yield
        // "update t_epbs_report set f_epbs_reportdata =? where fid =? " with parameters [value,
        // 12343L].
        for (Map<String, String> pkMap : pkList) {
            String pkName = pkMap.get("name");
            String pkValue = pkMap.get("value");
            if (paramList.size() > 1) {
                sbf.append("and ");
            }
            sbf.append(pkName);
            sbf.append(" =? ");
            // Key values are bound as Long when valuetype is "long" or absent, otherwise as text.
            // A non-numeric long value throws NumberFormatException and aborts the file.
            String valueType = pkMap.get("valuetype");
            if (StringUtils.isEmpty(valueType) || "long".equalsIgnoreCase(valueType)) {
                paramList.add(Long.valueOf(pkValue));
            } else {
                paramList.add(pkValue);
            }
        }
        DB.execute(DBRoute.of(dbkey), sbf.toString(), paramList.toArray());
    }

    /**
     * 获取主键列表
     *
     * @param node
     * @return
     */
    private List<Map<String, String>> getPkColList(Element node) {
        // Reads the pkcols element, then its pkcol children in document order. Each child's
        // attributes (name, value, valuetype) become one map in the list.
        Element pkElements = node.element("pkcols");
        List<Element> pkColList = pkElements.elements("pkcol");
        List<Map<String, String>> attList = new ArrayList<>(10);
        for (Element element : pkColList) {
            attList.add(getNodeAttributes(element));
        }
        return attList;
    }

    /**
     * 获取节点属性
     *
     * @param node
     * @return
     */
    private Map<String, String> getNodeAttributes(Element node) {
        // Maps each attribute name to its value. An element without attributes yields an empty
        // map, which dealOneFile treats as a reason to skip the element.
        Map<String, String> attributeMap = new HashMap<>(16);
        List<Attribute> attList = node.attributes();
        for (Attribute attribute : attList) {
            attributeMap.put(attribute.getName(), attribute.getValue());
        }
        return attributeMap;
    }
}
