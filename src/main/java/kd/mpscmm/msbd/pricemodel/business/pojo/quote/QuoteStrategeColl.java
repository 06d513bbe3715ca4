/*
 * Holds an organization's pricing strategies and their range conditions in two mutable containers
 * that start empty and are filled in place through the getters.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取价组织的取价策略（含取价方案分录 entryentity）及各策略的取价范围条件
 */
public class QuoteStrategeColl {

	private final List<DynamicObject> quoteStrateges = new ArrayList<>();

	private final Map<Object, List<QuoteConditonInfo>> mapping = new HashMap<>();

	public List<DynamicObject> getQuoteStrateges() {
		return quoteStrateges;
	}

	public Map<Object, List<QuoteConditonInfo>> getMapping() {
		return mapping;
	}
}
