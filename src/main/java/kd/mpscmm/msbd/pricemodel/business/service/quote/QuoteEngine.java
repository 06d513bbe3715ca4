/*
 * Contract for pricing the rows of a QuoteParam with one strategy, implemented here by
 * QuoteAdvanceEngine.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;

/**
 * 取价引擎：按一个取价策略为数据集中的行取价，返回 {行唯一值: {取价结果字段: 值}}
 */
public interface QuoteEngine {

	Map<String, Object> startQuote(QuoteStrategeColl quoteStrategeColl, DynamicObject quoteStratege, QuoteParam param);
}
