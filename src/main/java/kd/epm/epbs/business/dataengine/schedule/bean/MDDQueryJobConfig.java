package kd.epm.epbs.business.dataengine.schedule.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.dataengine.enums.schedule.TransferTypeEnum;
import kd.epm.epbs.business.dataengine.schedule.entity.InputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.MddStreamInputSourceEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.RowMetaEntity;
import kd.epm.epbs.business.dataengine.schedule.entity.TransferEntityV2;

/**
 * A data-engine job being built: its input sources and transfers, in the order they are built.
 */
public class MDDQueryJobConfig {

    private final List<InputSourceEntity> sources = new ArrayList<>(4);
    private final List<TransferEntityV2> transfers = new ArrayList<>(4);

    /**
     * A cube stream input. params is kept by reference, so entries the caller puts later ("cfg") still
     * reach the job.
     */
    public MddStreamInputSourceEntity buildInputSource(Map<String, Object> params) {
        MddStreamInputSourceEntity entity = new MddStreamInputSourceEntity();
        entity.setParams(params);
        sources.add(entity);
        return entity;
    }

    /** A transfer reading the node named parent; express may be null and set later. */
    public TransferEntityV2 buildTransfer(TransferTypeEnum type, String func, Map<String, Object> express, String parent,
                                          RowMetaEntity[] rowMeta) {
        TransferEntityV2 transfer = new TransferEntityV2();
        transfer.setType(type);
        transfer.setFunc(func);
        transfer.setExpress(express);
        transfer.setParent(new HashSet<>(Collections.singletonList(parent)));
        transfer.setRowMeta(rowMeta);
        transfers.add(transfer);
        return transfer;
    }

    public List<InputSourceEntity> getSources() {
        return sources;
    }

    public List<TransferEntityV2> getTransfers() {
        return transfers;
    }
}
