/*
 * Turns loosely typed input settings into input source nodes for the data engine, in two steps.
 * The caller first picks the source kind with type(). Next, buildParam checks a raw map for that
 * kind and wraps it in the matching parameter object. Finally, build pairs that parameter with a
 * node number and, for some kinds, row metadata to create the concrete input source entity. The
 * type field is state shared by every method, so it must be set before buildParam or either build
 * is called; with it unset, switching on the null enum throws NullPointerException. Any mismatch
 * between the kind and the values supplied raises DataEngineException with code INPUT_1000.
 */
package kd.epm.epbs.business.dataengine.schedule.helper.builder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.DataEngineException;
import kd.epm.epbs.business.dataengine.enums.schedule.InputTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.DbInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.DbStreamInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.DbStreamInputSourceEntityParam;
import kd.epm.epbs.business.dataengine.schedule.entity.InputSourceDbParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.InputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.InputSourceParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.JdbcInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.MddStreamInputParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.MddStreamInputSourceEntityV2;
import kd.epm.epbs.business.dataengine.schedule.entity.OlapInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.OlapInputSourceEntityParam;
import kd.epm.epbs.business.dataengine.schedule.entity.OrmInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.ParamEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.QFilterEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RandomInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowInputSourceEntity;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.StringUtils;

public class InputEntityBuilder implements INodeBuilder<InputSourceEntity, InputSourceParamEntity> {


    /**
     * Current source kind; it picks the branch in buildParam and in both build methods, and is
     * copied onto each entity built. It persists across calls, so reusing one builder for another
     * kind needs a new call to type().
     */
    private InputTypeEnum type;

    /**
     * Validates the raw map for the current kind and wraps it in that kind's parameter class. ROW
     * and kinds with no branch return null without reading the map. Every other kind reads it, so
     * the map must not be null there. Checks run in the order written, and the first one that
     * fails decides the error message.
     */
    public InputSourceParamEntity buildParam(Map<String,Object> params){
        InputSourceParamEntity paramEntity;
        // Placeholder value; only the RANDOM_STREAM branch uses batchSize, and it always assigns
        // it before use.
        int batchSize = -1;
        switch (type){
            case ROW:
                paramEntity = null;
                break;
            case RANDOM_STREAM:
                // Only a boxed Integer is accepted. A missing entry, a Long or a String such as
                // "500" falls back to a batch size of 1000.
                if(params.get("batchSize") instanceof Integer){
                    batchSize = (Integer) params.get("batchSize");
                }else{
                    batchSize =1000;
                }
                // Any Map is cast without checking to lists of values per key. A missing or
                // non-map values entry passes null to the parameter.
                if(params.get("values") instanceof Map){
                    Map<String,List<Object>> values = (Map<String,List<Object>>) params.get("values");
                    paramEntity = new RandomInputSourceEntity.Param(batchSize, values);
                }else{
                    paramEntity = new RandomInputSourceEntity.Param(batchSize, null);
                }
                break;
            case DB:

                // The SQL is read as a string and rejected when StringUtils.isEmpty reports it
                // empty.
                String sql = D.s(params.get("sql"));

                if(StringUtils.isEmpty(sql)){
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Sql cannot be null.");
                }

                // The params entry must be a List, though an empty one is allowed. Its elements
                // are not checked here, so an element that is not a ParamEntity surfaces as an
                // ArrayStoreException from toArray.
                if(params.get("params") instanceof List<?>){

                    List<ParamEntity> paramList = (List<ParamEntity>)params.get("params");

                    // The DB parameter takes the bind values as an array, in list order.
                    paramEntity = new InputSourceDbParamEntity(sql,paramList.toArray(new ParamEntity[]{}));

                } else{
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Param type error.");
                }

                break;
            case ORM:
                // The entity name is the only required ORM value; selectFields is passed through
                // without a check.
                String entityName = D.s(params.get("entityName"));


                if(StringUtils.isEmpty(entityName)){
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"EntityName cannot be null.");
                }

                String selectFields = D.s(params.get("selectFields"));


                // Filters must arrive as a List, even if empty. A missing entry fails here instead
                // of meaning no filter.
                if(params.get("filters") instanceof List<?>){
                    List<QFilterEntity> filters = (List<QFilterEntity>)params.get("filters");
                    paramEntity = new OrmInputSourceEntity.Param(entityName, selectFields, filters);
                }else{
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Filters type error.");
                }

                break;
            case JDBC:
                // JDBC checks three things in order: the SQL text, then the config object, then
                // the params list. For example, an empty SQL with a bad config reports the SQL
                // error.
                String jdbcSql = D.s(params.get("sql"));

                if(StringUtils.isEmpty(jdbcSql)){
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Sql cannot be null.");
                }

                if(params.get("config") instanceof JdbcInputSourceEntity.Config){
                    JdbcInputSourceEntity.Config jdbcCfg = (JdbcInputSourceEntity.Config)params.get("config");
                    if(params.get("params") instanceof List<?>){
                        List<ParamEntity> paramList = (List<ParamEntity>)params.get("params");
                        // Unlike the DB branch, the list itself is passed on rather than copied
                        // into an array.
                        paramEntity = new JdbcInputSourceEntity.Param(jdbcCfg, jdbcSql, paramList);
                    }else{
                        throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Param type error.");
                    }
                }else{
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Config type error.");
                }
                break;
            case OLAP:
                // Any Map is accepted as the OLAP config and wrapped whole, without looking at its
                // keys.
                if(params.get("config") instanceof Map){
                    Map<String, Object> config = (Map)params.get("config");
                    paramEntity = new OlapInputSourceEntityParam(config);
                }else{
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Config type error.");
                }
                break;
            // A streamed DB read needs non-empty selects, table and condition, checked in that
            // order, plus a params List.
            case DB_STREAM: {

                String selects = D.s(params.get("selects"));

                if (StringUtils.isEmpty(selects)) {
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000, "selects cannot be null.");
                }

                String table = D.s(params.get("table"));

                if (StringUtils.isEmpty(table)) {
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000, "table cannot be null.");
                }

                String condition = D.s(params.get("condition"));

                if (StringUtils.isEmpty(condition)) {
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000, "condition cannot be null.");
                }

                if (params.get("params") instanceof List<?>) {

                    List<ParamEntity> paramList = (List<ParamEntity>)params.get("params");
                    paramEntity = new DbStreamInputSourceEntityParam(selects, table, condition, paramList);

                } else {
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000, "Param type error.");
                }


            }
            break;
            case MDD_STREAM: {

                // modelId must be at least 1, so a value of 0 or below is rejected; bizModelId is
                // read but not checked.
                long modelId = D.l(params.get("modelId"));
                long bizModelId = D.l(params.get("bizModelId"));
                if (modelId < 1) {
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000, "modelId cannot be null.");
                }
                // A filters map takes priority. When both filters and cfg are present, cfg is
                // ignored, and when neither has the right type the call fails.
                if (params.get("filters") instanceof Map) {

                    Map<String,List<String>> filters = (Map<String,List<String>>)params.get("filters");
                    paramEntity = new MddStreamInputParamEntity(modelId,bizModelId, filters);

                } else if (params.get("cfg") instanceof MddStreamInputParamEntity.Config) {

                    MddStreamInputParamEntity.Config cfg = (MddStreamInputParamEntity.Config) params.get("cfg");
                    paramEntity = new MddStreamInputParamEntity(modelId,bizModelId, cfg);


                }  else {
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000, "Filters type error.");
                }


            }
            break;
            // Kinds without a branch give a null parameter, which build then receives.
            default:
                paramEntity = null;
        }

        return paramEntity;
    }

    /**
     * Creates the concrete entity for the current kind. It copies in the number and kind and
     * attaches the parameter object, which must be the class that buildParam makes for the same
     * kind. Otherwise the call fails with "Param type error." ROW, RANDOM_STREAM, DB and OLAP
     * reject a null rowMeta. ROW, RANDOM_STREAM, DB, ORM and JDBC attach converted row metadata;
     * with a null rowMeta, ORM and JDBC get an empty array.
     */
    @Override
    public InputSourceEntity build(String number, InputSourceParamEntity params, RowMeta rowMeta) {
        InputSourceEntity entity;
        switch (type){
            // ROW ignores the params argument entirely; only the number and the row metadata
            // matter.
            case ROW:
                if(null == rowMeta){
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"RowMeta cannot be null.");
                }
                entity = buildRowInputSource(number, rowMeta);
                break;
            case RANDOM_STREAM:
                if(null == rowMeta){
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"RowMeta cannot be null.");
                }
                // Checking the class before casting turns a mismatched parameter into a
                // DataEngineException instead of a ClassCastException.
                if(params instanceof RandomInputSourceEntity.Param) {
                    RandomInputSourceEntity randomInput = new RandomInputSourceEntity();
                    randomInput.setNumber(number);
                    randomInput.setType(this.type);
                    randomInput.setParams((RandomInputSourceEntity.Param)params);
                    randomInput.setRowMeta(buildRowMetaEntity(rowMeta));
                    entity = randomInput;
                }else{
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Param type error.");
                }
            break;
            case DB:
                if(null == rowMeta){
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"RowMeta cannot be null.");
                }
                if(params instanceof InputSourceDbParamEntity) {
                    DbInputSourceEntity dbInput = new DbInputSourceEntity();
                    dbInput.setNumber(number);
                    dbInput.setType(this.type);
                    dbInput.setParams((InputSourceDbParamEntity)params);
                    dbInput.setRowMeta(buildRowMetaEntity(rowMeta));
                    entity = dbInput;
                }else{
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Param type error.");
                }
                break;
            case ORM:
                // ORM does not require row metadata; a null rowMeta becomes an empty RowMetaEntity
                // array.
                if(params instanceof OrmInputSourceEntity.Param) {
                    OrmInputSourceEntity ormInput = new OrmInputSourceEntity();
                    ormInput.setNumber(number);
                    ormInput.setType(this.type);
                    ormInput.setParams((OrmInputSourceEntity.Param)params);
                    ormInput.setRowMeta(buildRowMetaEntity(rowMeta));
                    entity = ormInput;
                }else{
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Param type error.");
                }
                break;
            case JDBC:
                // JDBC, like ORM, accepts a null rowMeta and then stores an empty row metadata
                // array.
                if(params instanceof JdbcInputSourceEntity.Param) {
                    JdbcInputSourceEntity jdbcInput = new JdbcInputSourceEntity();
                    jdbcInput.setNumber(number);
                    jdbcInput.setType(this.type);
                    jdbcInput.setParams((JdbcInputSourceEntity.Param)params);
                    jdbcInput.setRowMeta(buildRowMetaEntity(rowMeta));
                    entity = jdbcInput;
                }else{
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Param type error.");
                }
                break;
            case OLAP:
                if(null == rowMeta){
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"RowMeta cannot be null.");
                }
                if(params instanceof OlapInputSourceEntityParam) {
                    OlapInputSourceEntity olapInput = new OlapInputSourceEntity();
                    olapInput.setNumber(number);
                    olapInput.setType(this.type);
                    OlapInputSourceEntityParam param = (OlapInputSourceEntityParam)params;
                    // Only the inner config map is stored on the OLAP entity, not the parameter
                    // wrapper.
                    olapInput.setParams(param.getParams());
                    entity = olapInput;
                }else{
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Param type error.");
                }
                break;
            case DB_STREAM: {

                if (params instanceof DbStreamInputSourceEntityParam) {
                    DbStreamInputSourceEntity dbStreamInput = new DbStreamInputSourceEntity();
                    dbStreamInput.setNumber(number);
                    dbStreamInput.setType(this.type);
                    DbStreamInputSourceEntityParam param = (DbStreamInputSourceEntityParam) params;
                    // The whole parameter object is attached, keeping selects, table, condition
                    // and bind values together.
                    dbStreamInput.setParams(param);
                    entity = dbStreamInput;
                } else {
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000, "Param type error.");
                }

            }
            break;
            case MDD_STREAM: {

                if (params instanceof MddStreamInputParamEntity) {
                    MddStreamInputSourceEntityV2 mddStreamInput = new MddStreamInputSourceEntityV2();
                    mddStreamInput.setNumber(number);
                    mddStreamInput.setType(this.type);
                    MddStreamInputParamEntity param = (MddStreamInputParamEntity) params;
                    // The whole parameter is attached, whether it was built from a filters map or
                    // from a cfg object.
                    mddStreamInput.setParams(param);
                    entity = mddStreamInput;
                } else {
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000, "Param type error.");
                }
            }
            break;
            // Kinds with no case here return a null entity, with no error raised.
            default:
                entity = null;
        }
        return entity;
    }

    /**
     * Checks the parameter class for the current kind, then delegates with no row metadata.
     * Because the three-argument build demands rowMeta for RANDOM_STREAM, DB and OLAP, those kinds
     * pass this check and then fail with "RowMeta cannot be null." ROW has no case here and fails
     * the same way. Through this overload, only ORM, JDBC, DB_STREAM and MDD_STREAM produce an
     * entity. Any other kind returns null.
     */
    @Override
    public InputSourceEntity build(String number, InputSourceParamEntity express) {
        switch (type){
            case MDD_STREAM:
                if (!(express instanceof MddStreamInputParamEntity)) {
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Param type error.");
                }
                break;
            case DB:
                if (!(express instanceof InputSourceDbParamEntity)) {
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Param type error.");
                }
                break;
            case RANDOM_STREAM:
                if (!(express instanceof RandomInputSourceEntity.Param)) {
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Param type error.");
                }
                break;
            case DB_STREAM:
                if (!(express instanceof DbStreamInputSourceEntityParam)) {
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Param type error.");
                }
                break;
            case ORM:
                if (!(express instanceof OrmInputSourceEntity.Param)) {
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Param type error.");
                }
                break;
            case JDBC:
                if (!(express instanceof JdbcInputSourceEntity.Param)) {
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Param type error.");
                }
                break;
            case OLAP:
                if (!(express instanceof OlapInputSourceEntityParam)) {
                    throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Param type error.");
                }
                break;
        }
        return build(number, express, null);
    }

    public InputTypeEnum getType() {
        return type;
    }

    /**
     * Sets the kind and returns this builder so calls can chain, for example
     * type(InputTypeEnum.DB) followed by buildParam and build.
     */
    public InputEntityBuilder type(InputTypeEnum type) {
        this.type = type;
        return this;
    }

    /**
     * Row inputs carry no caller parameters. The only one is an algoKey made of "INPUT_" plus the
     * number, so number n1 gives INPUT_n1. The map is sized for that single entry.
     */
    private RowInputSourceEntity buildRowInputSource(String number, RowMeta rowMeta) {

        RowInputSourceEntity rowInput = new RowInputSourceEntity();
        rowInput.setNumber(number);

        Map<String,Object> params = new HashMap<>(2);
        params.put("algoKey", "INPUT_" + number);
        rowInput.setParams(params);
        // The kind is set to ROW directly instead of copying the builder's type; the two are equal
        // on the only path that reaches here.
        rowInput.setType(InputTypeEnum.ROW);
        rowInput.setRowMeta(buildRowMetaEntity(rowMeta));
        return rowInput;

    }
}
