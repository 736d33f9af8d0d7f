/*
 * Streams rows of a remote query session page by page through the epdm MDDQueryService. Each page
 * is fetched with queryStream(session, batchSize) and its rows are handed out one at a time,
 * mapped to rowMeta by field alias. close() ends the session with the service's close call. Paging
 * state is split: currPage and hasNext sit on the input, while the current page and row index sit
 * on the iterator. next() therefore reads from the page that the preceding hasNext() loaded.
 */
package kd.epm.epbs.business.dataengine.computing.inputs;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.CustomizedInput;
import kd.bos.algo.RowMeta;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.mservice.MDDStreamData;
import kd.epm.epbs.common.util.CollectionUtils;

public class MDDStreamInput implements CustomizedInput {

	private final static Log                        log          = LogFactory.getLog(MDDStreamInput.class);

	private final String                            cloudId      = "epm";
	private final String                            appId        = "epdm";
	private final String                            service      = "MDDQueryService";

	private final Long								session;

	/**
	 * A positive value caps the number of pages and overrides the service's own hasNext flag. Zero
	 * or less leaves the decision to the service.
	 */
	private final int								totalPage;
	private int                                     currPage     = 1;

	private final int                               batchSize;

	private final RowMeta                           rowMeta;
	private boolean                                 hasNext      = true;

	public MDDStreamInput(Long session,int totalPage,int batchSize,RowMeta rowMeta) {
		this.totalPage = totalPage;
		this.rowMeta=rowMeta;
		this.session=session;
		// A batch size of zero or less falls back to 2000 rows per page.
		if (batchSize > 0) {
			this.batchSize = batchSize;
		} else {
			this.batchSize = 2000;
		}
	}

	@Override
	public Iterator<Object[]> createIterator() {
		return new MDDStreamIterator();
	}

	public class MDDStreamIterator implements Iterator<Object[]>, Serializable {

		private static final long				serialVersionUID	= 12135476923312312L;

		private EPDMDataResponse<MDDStreamData> response            = null;
		private int rowIndex            = 0;

		@Override
		public boolean hasNext() {
			 // Fetches lazily, only when no page is held: at the start, and after next() has
			 // consumed a page.
			 if (this.response == null) {
				response = (EPDMDataResponse<MDDStreamData>) DispatchServiceHelper.invokeBizService(cloudId, appId, service, "queryStream",
						new Object[] { session, batchSize });
			}

			// These checks can only clear the flag. A non-200 code, missing data or an empty row
			// list ends the stream, and a false already left by next() stays false.
			if(response.getCode() != 200 ) {
				hasNext = false;
			} else {
				if(null == response.getData()) {
					hasNext = false;
				} else {
					if(CollectionUtils.isEmpty(response.getData().getRows())) {
						hasNext = false;
					}
				}
			}

			return hasNext;
		}

		@Override
		public Object[] next() {
			Object[] objects = new Object[rowMeta.getFieldCount()];
			try {
				Map<String, Object> map = response.getData().getRows().get(rowIndex);
				rowIndex ++;
				for (int i = 0; i < rowMeta.getFieldCount(); i++) {
					// A field whose alias is not a key in the row map stays null.
					objects[i] = map.get(rowMeta.getFieldAlias(i));
				}

				// page exhausted: decide whether another page follows and fetch it lazily in hasNext()
				if (rowIndex == response.getData().getRows().size()) {

					hasNext = response.getData().hasNext();
					if( totalPage >0 ) {
						// Example with totalPage 3: after page 1, 1<3 keeps going; after page 2,
						// 2<3 keeps going; after page 3, 3<3 stops.
						hasNext = currPage < totalPage;
						currPage++;
					}

					rowIndex = 0;
					response = null;
				}
			} catch (Exception e) {
				hasNext = false;
				log.error(e.getMessage(), e);
			}
			return objects;
		}

	}

	@Override
	public void close() {
		try {
			// Failures are logged and swallowed, so closing never throws.
			DispatchServiceHelper.invokeBizService(cloudId, appId, service, "close", new Object[] { session });
		} catch (Exception e) {
			log.error(e.getMessage(),e);
		}
	}

	@Override
	public RowMeta getRowMeta() {
		return this.rowMeta;
	}

}
