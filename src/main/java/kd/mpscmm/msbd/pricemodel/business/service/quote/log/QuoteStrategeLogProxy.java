/*
 * Records rows that matched several strategies and rows that matched none, from two data sets set
 * before close. close turns both into row-key lists and writes one "strategy" row only if either
 * list is non-empty.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;

/**
 * 取价策略匹配日志：同时符合多个取价策略的行与没有符合取价策略的行
 */
public class QuoteStrategeLogProxy extends AbstractQuoteLogProxy {

	private final PriceEntityKeyInfo qccInfo;

	private DataSet multiStrategeDataSet;

	private DataSet missedStrategeDataSet;

	public QuoteStrategeLogProxy(boolean isOpenLog, Long orgID, String entityType, PriceEntityKeyInfo qccInfo) {
		super(isOpenLog, orgID, entityType);
		this.qccInfo = qccInfo;
	}

	public void setMultiStrategeDataSet(DataSet multiStrategeDataSet) {
		this.multiStrategeDataSet = multiStrategeDataSet;
	}

	public void setMissedStrategeDataSet(DataSet missedStrategeDataSet) {
		this.missedStrategeDataSet = missedStrategeDataSet;
	}

	@Override
	public void close() {
		// Unlike QuoteLogProxy, close does not check the cancel flag here.
		if (!isOpenLog) {
			return;
		}
		List<String> multiRows = getRowKeys(multiStrategeDataSet);
		List<String> missedRows = getRowKeys(missedStrategeDataSet);
		if (!multiRows.isEmpty() || !missedRows.isEmpty()) {
			writeLog("strategy", null, false, String.format(ResManager.loadKDString(
					"同时符合多个取价策略的行：%s；没有符合取价策略的行：%s", "QuoteStrategeLogProxy_0", "scmc-plat-business",
					new Object[0]), multiRows, missedRows));
		}
	}

	/**
	 * A null data set yields an empty list. The key is the last id field, as in
	 * QuoteAdvanceEngine: entryid for entry-level prices and id otherwise.
	 */
	private List<String> getRowKeys(DataSet dataSet) {
		List<String> keys = new ArrayList<>();
		if (dataSet != null) {
			List<String> idFields = qccInfo.getLEFTIDFIELDS();
			for (Row row : dataSet) {
				keys.add(String.valueOf(row.get(idFields.get(idFields.size() - 1))));
			}
		}
		return keys;
	}
}
