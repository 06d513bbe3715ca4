package kd.mpscmm.msbd.mservice.api.quota;

import java.util.Map;
import java.util.Set;

/**
 * 配额服务
 */
public interface IQuotaService {

	/**
	 * 配额方案的匹配字段
	 */
	Set<String> quotaQueryMatchKey(Long quotaSchemeID);

	/**
	 * 配额查询
	 */
	Map<String, Object> quotaQueryService(Map<String, Object> queryMap);

	/**
	 * 配额计算
	 */
	Map<String, Object> quotaCalculateService(Map<String, Object> calMap);
}
