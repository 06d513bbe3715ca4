package kd.mpscmm.msbd.mservice.api.price;

import java.util.List;
import java.util.Map;

/**
 * 取价服务
 */
public interface QuoteService {

	/**
	 * 按组织查询取价所需的单据字段，true为分录字段，false为单头字段
	 */
	Map<Long, Map<String, ?>> queryMapKeyIgnoreExp(Long[] orgIDs, String entityType, Map<String, Object> customerParam);

	/**
	 * 按组织传入单据行数据取价
	 */
	Map<Long, Map<String, ?>> quoteByMapIgnoreExpWithParam(Map<Long, List<Map<String, Object>>> propertiesMap,
			String entityType, Map<String, Object> customerParam);

	/**
	 * 按组织传入单据ID取价
	 */
	Map<Long, Map<String, ?>> quoteByIDsIgnoreExpWithParam(Map<Long, List<Long>> idsMap, String entityType,
			Map<String, Object> customerParam);
}
