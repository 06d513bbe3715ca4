/*
 * Prices each data-set row by trying a strategy's schemes in order. startQuote keys the rows, and
 * for each scheme entry querySources loads the matching price-source rows once. isMatched compares
 * a bill row against those sources, and the first match fills that row's price map. QuoteLogProxy
 * records which scheme priced each row and, at the end, the rows that no scheme priced.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;

/**
 * 高级取价引擎：按策略的取价方案顺序取价，已取到价格的行不再参与后续方案。
 * 一行取符合价格来源条件、且各匹配字段（方案分录 A）都相等的ID最小的价格来源行。
 */
public class QuoteAdvanceEngine implements QuoteEngine {

	private final QuoteLogProxy logProxy;

	public QuoteAdvanceEngine(QuoteLogProxy logProxy) {
		this.logProxy = logProxy;
	}

	@Override
	public Map<String, Object> startQuote(QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege,
			QuoteParam param) {
		List<String> idFields = param.getKeyInfo().getLEFTIDFIELDS();
		// The last id field is the row key. A later row with the same key replaces an earlier one
		// in the map.
		String keyField = idFields.get(idFields.size() - 1);
		Map<String, Row> rows = new LinkedHashMap<>();
		for (Row row : param.getDataSet()) {
			rows.put(String.valueOf(row.get(keyField)), row);
		}
		Map<String, Object> priceMap = new HashMap<>();
		for (DynamicObject entry : QuoteHelper.getEntries(quoteStratege, "entryentity")) {
			DynamicObject scheme = (DynamicObject) entry.get("quotescheme");
			List<Row> sources = querySources(scheme, entry.getString("pricesourceprecon_tag"));
			// Rows priced by an earlier scheme are skipped, so earlier entries of the strategy
			// take priority.
			rows.forEach((key, row) -> {
				if (priceMap.containsKey(key)) {
					return;
				}
				// Sources are ordered by id, so the lowest-id matching source wins.
				for (Row source : sources) {
					if (isMatched(scheme, row, source)) {
						Map<String, Object> prices = new HashMap<>();
						// Each result entry copies the source column named by sourcesignr into the
						// result key named by quotesignr.
						for (DynamicObject result : QuoteHelper.getEntries(scheme, "resultentry")) {
							prices.put(QuoteHelper.getPlainName(result.getString("quotesignr")),
									source.get(QuoteHelper.getPlainName(result.getString("sourcesignr"))));
						}
						priceMap.put(key, prices);
						logProxy.addQuoted(scheme.getString("number"), key);
						return;
					}
				}
			});
		}
		// Runs after all schemes, so only rows that no scheme priced are logged as missed.
		rows.keySet().stream().filter(key -> !priceMap.containsKey(key)).forEach(logProxy::addMissed);
		return priceMap;
	}

	/**
	 * 价格来源中符合取价策略分录价格来源条件的行，按ID排序
	 */
	private List<Row> querySources(DynamicObject scheme, String sourceConditionTag) {
		MainEntityType sourceType = EntityMetadataCache.getDataEntityType(scheme.getString("pricesourceentity"));
		// An empty condition tag means no condition object is passed to buildFilter.
		CRCondition condition = StringUtils.isEmpty(sourceConditionTag) ? null
				: SerializationUtils.fromJsonString(sourceConditionTag, CRCondition.class);
		String filter = QuoteHelper.buildFilter(sourceType, condition == null ? null : condition.getFilterCondition());
		List<Row> sources = new ArrayList<>();
		// Rows are copied into a list before the try block closes the data set, because they are
		// reused for every bill row.
		try (DataSet sourceSet = DB.queryDataSet("QuoteAdvanceEngine", DBRoute.of("scm"), "SELECT * FROM "
				+ sourceType.getAlias() + " WHERE " + PriceHelper.dataTypeAdapte(filter, sourceType) + " ORDER BY id")) {
			sourceSet.forEach(sources::add);
		}
		return sources;
	}

	/**
	 * All match entries of the scheme must agree, so a scheme with no match entries matches every
	 * source.
	 */
	private boolean isMatched(DynamicObject scheme, Row row, Row source) {
		for (DynamicObject entry : QuoteHelper.getEntries(scheme, "entryentity")) {
			Object billValue = row.get(QuoteHelper.getPlainName(entry.getString("quotesign")));
			Object sourceValue = source.get(QuoteHelper.getPlainName(entry.getString("sourcesign")));
			// A null on either side fails the match instead of matching null to null.
			if (billValue == null || sourceValue == null) {
				return false;
			}
			// Two numbers compare by value, so Long 5 equals BigDecimal 5.00. Anything else
			// compares as strings, so "5.0" and Integer 5 differ.
			boolean equal = billValue instanceof Number && sourceValue instanceof Number
					? new BigDecimal(billValue.toString()).compareTo(new BigDecimal(sourceValue.toString())) == 0
					: billValue.toString().equals(sourceValue.toString());
			if (!equal) {
				return false;
			}
		}
		return true;
	}
}
