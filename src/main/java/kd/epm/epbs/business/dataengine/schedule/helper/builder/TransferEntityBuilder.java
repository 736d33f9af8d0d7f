/*
 * Turns an expression entity into a TransferEntityV2, according to the transfer type set through
 * type(...). build dispatches on that type. The map, flat-map and filter branches also resolve a
 * function type from the expression and accept it only if it is on an allow-list. Join, reduce and
 * cogroup need no such check. Every accepted case ends in buildTransferEntity, which copies the
 * node number, row meta, transfer type, function name and expression map into a new entity. A
 * function type not on the list, or an unhandled transfer type, yields null. The group-combine
 * types throw DataEngineException.
 */
package kd.epm.epbs.business.dataengine.schedule.helper.builder;

import kd.bos.algo.RowMeta;
import kd.epm.epbs.business.dataengine.DataEngineException;
import kd.epm.epbs.business.dataengine.enums.computing.FilterFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.computing.MapFuncTypeEnum;
import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.IExpressEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntityV2;
import kd.epm.epbs.common.constant.epdm.DataEngineErrorCode;

public class TransferEntityBuilder implements INodeBuilder<TransferEntityV2,IExpressEntity>{
    /**
     * Must be set with type(...) before build, because switching on a null enum throws
     * NullPointerException.
     */
    private TransferTypeEnum type;

    @Override
    public TransferEntityV2 build(String number,IExpressEntity express,RowMeta rowMeta) {

        switch (type) {
            case MAP:
                return buildMapTransfer( number, express,rowMeta);
            case JOIN:
                return buildJoinTransfer( number, express,rowMeta);
            case FILTER:
                return buildFilterTransfer( number, express,rowMeta);
            case REDUCE:
            case COGROUP:
                // COGROUP shares the reduce path, so it is built exactly like REDUCE, with no
                // function-type check.
                return buildReduceTransfer( number, express,rowMeta);
            case FLATMAP:
                return buildFlatMapTransfer( number, express,rowMeta);
            case GROUPCOMBINE:
            case GROUPCOMBINEREDUCE:
                throw new DataEngineException(DataEngineErrorCode.INPUT_1000,"Not supported yet.");
            default: return null;
        }
    }

    @Override
    public TransferEntityV2 build(String number,IExpressEntity express) {
        return build(number,express,null);
    }

    public TransferTypeEnum getType() {
        return type;
    }

    public TransferEntityBuilder type(TransferTypeEnum type) {
        this.type = type;
        return this;
    }

    /**
     * The entity's type comes from express.getTransferType(), not from this builder's type field,
     * so the two can disagree.
     */
    protected TransferEntityV2 buildTransferEntity(String number,IExpressEntity express,RowMeta rowMeta){
        TransferEntityV2 transfer = new TransferEntityV2(number);
        transfer.setNumber(number);
        transfer.setRowMeta(buildRowMetaEntity(rowMeta));
        transfer.setType(express.getTransferType());
        transfer.setFunc(express.getFuncName());
        transfer.setExpress(express.toMap());
        return transfer;
    }

    protected TransferEntityV2 buildMapTransfer(String number,IExpressEntity express,RowMeta rowMeta){
        // Any MapFuncTypeEnum value not listed below makes this return null instead of an entity.
        MapFuncTypeEnum type = MapFuncTypeEnum.getBy(express.getMapFuncType());
        switch (type){
            case EMPTY:
            case MAPPING:
            case CONCAT:
            case LEN:
            case BIZ:
            case MAPCACHE:
            case RULEMAPCACHE:
            case COLASMD:
            case RULECOLASMD:
            case BALANCE:
            case CHECK_BALANCE:
            case CHECK_CONVERT:
            case DIV:
            case SCRIPT:
            case CONFIG_RULE_TARGET:
            case DYNAMIC_SUM:
            case DYAGGR:
            case ERSUM:
            case STRUCT_EXPAND:
                return buildTransferEntity(number,express,rowMeta);
            default:
                return null;
        }
    }
     protected TransferEntityV2 buildFlatMapTransfer(String number,IExpressEntity express,RowMeta rowMeta){
        // Flat maps accept only the two stream function types. Every other map function type
        // returns null, even ones the map branch accepts.
        MapFuncTypeEnum type = MapFuncTypeEnum.getBy(express.getMapFuncType());
        switch (type){
            case DB_STREAM:
            case MDD_STREAM:
                return buildTransferEntity(number,express,rowMeta);
            default:
                return null;
        }
    }
    protected TransferEntityV2 buildJoinTransfer(String number,IExpressEntity express,RowMeta rowMeta){
        return buildTransferEntity(number,express,rowMeta);
    }
    protected TransferEntityV2 buildFilterTransfer(String number,IExpressEntity express,RowMeta rowMeta){
        // The filter function type is read from the same getMapFuncType value as map functions,
        // but it is resolved through FilterFuncTypeEnum.
        FilterFuncTypeEnum type = FilterFuncTypeEnum.getBy(express.getMapFuncType());
        switch (type){
            case NORMAL:
            case SAMPLE:
            case BIZ:
            case EMPTY:
            case PARTITION:
                return buildTransferEntity(number,express,rowMeta);
            default:
                return null;
        }
    }
    protected TransferEntityV2 buildReduceTransfer(String number,IExpressEntity express,RowMeta rowMeta){
        return buildTransferEntity(number,express,rowMeta);
    }

}
