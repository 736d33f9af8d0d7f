/*
 * Builds the algorithm input for a multidimensional-data stream. buildRowMeta opens an OLAP
 * connection for the cube catalog and model, then derives the row metadata from that cube.
 * buildAlgoInput opens a query session through the dispatched MDDQueryService connect call and
 * wraps it in an MDDStreamInput with the page count, batch size and the inherited rowMeta. Call
 * buildRowMeta first, after cubeCatalog and modelId are set, because buildAlgoInput passes rowMeta
 * exactly as it is at that moment.
 */
package kd.epm.epbs.business.dataengine.schedule.dag;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.dataengine.computing.inputs.MDDStreamInput;
import kd.epm.epbs.business.mservice.bean.MDDQueryParam;
import kd.epm.epbs.business.olap.OlapServiceHelper;
import kd.epm.epbs.common.util.epdm.OlapCubeMetaUtil;

public class MDDStreamInputNode extends InputNode {

	private String cubeCatalog;

	private MDDQueryParam cfg;

	private Long modelId;

	private int totalPage = 0;

	@Override
	public Input buildAlgoInput() {
		// Batch size falls back to 10000, and only a positive cfg value replaces it; for example,
		// 0 or -5 keeps 10000.
		int batchSize = 10000;
		if (cfg.getBatchSize() > 0) {
			batchSize = cfg.getBatchSize();
		}
		if (batchSize < 1) {
			batchSize = 10000;
		}
		// Copies the node's model id into cfg before connecting, so the query parameter and the
		// connect arguments name the same model.
		cfg.setModelId(this.modelId);
		// The service's return value is cast to Long and used as the session handle that
		// MDDStreamInput reads pages from.
		Long session = (Long) DispatchServiceHelper.invokeBizService("epm", "epdm", "MDDQueryService",
				"connect", new Object[]{this.cubeCatalog, this.modelId, cfg });
		return new MDDStreamInput(session, totalPage, batchSize, rowMeta);
	}

	/**
	 * 根据 Cube 构建行元数据，需在 cubeCatalog 和 modelId 确定以后调用
	 */
	public RowMeta buildRowMeta() {
		OlapConnection conn = OlapServiceHelper.getOlapConnection(cubeCatalog, this.modelId.longValue());
		this.rowMeta = OlapCubeMetaUtil.getCubeRowMeta(conn, this.cubeCatalog);
		return this.rowMeta;
	}

	public String getCubeCatalog() {
		return cubeCatalog;
	}

	public void setCubeCatalog(String cubeCatalog) {
		this.cubeCatalog = cubeCatalog;
	}

	public MDDQueryParam getCfg() {
		return cfg;
	}

	public void setCfg(MDDQueryParam cfg) {
		this.cfg = cfg;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
	}
}
