/*
 * Collects, during one strategy run, which scheme priced which rows and which rows got no price.
 * On close it writes one "quote" row against the strategy's primary key. QuoteAdvanceEngine feeds
 * it through addQuoted and addMissed.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;

/**
 * 取价日志：一个取价策略中各取价方案取到价格的行与未取到价格的行
 */
public class QuoteLogProxy extends AbstractQuoteLogProxy {

	private final DynamicObject quoteStratege;

	/**
	 * Keyed by scheme number, in the order in which each scheme first priced a row.
	 */
	private final Map<String, List<String>> quotedRows = new LinkedHashMap<>();

	private final List<String> missedRows = new ArrayList<>();

	/**
	 * Stays false until setAuto is called.
	 */
	private boolean auto;

	public QuoteLogProxy(boolean isOpenLog, Long orgID, String entityType, PriceEntityKeyInfo qccInfo,
			QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege) {
		super(isOpenLog, orgID, entityType);
		this.quoteStratege = quoteStratege;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public void addQuoted(String schemeNumber, String rowKey) {
		quotedRows.computeIfAbsent(schemeNumber, k -> new ArrayList<>()).add(rowKey);
	}

	public void addMissed(String rowKey) {
		missedRows.add(rowKey);
	}

	@Override
	public void close() {
		// Nothing is written when logging is off or the run was cancelled.
		if (!isOpenLog || cancle) {
			return;
		}
		StringBuilder result = new StringBuilder();
		// Example: if scheme S1 priced rows 101 and 102 and row 103 was missed, the text gives
		// S1's list [101, 102] and then the missed list [103]. The missed part is written even
		// when it is empty.
		quotedRows.forEach((scheme, rows) -> result.append(String.format(ResManager.loadKDString("取价方案%s取到价格的行：%s；",
				"QuoteLogProxy_0", "scmc-plat-business", new Object[0]), scheme, rows)));
		result.append(String.format(ResManager.loadKDString("未取到价格的行：%s", "QuoteLogProxy_1", "scmc-plat-business",
				new Object[0]), missedRows));
		writeLog("quote", quoteStratege.getPkValue(), auto, result.toString());
	}
}
