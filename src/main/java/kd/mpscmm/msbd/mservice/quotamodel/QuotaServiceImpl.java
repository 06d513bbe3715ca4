/*
 * Implements the quota service by passing each call straight to a static helper: match-key lookup
 * for a quota scheme goes to QuotaSchemeHelper, while quota queries and quota calculations go to
 * QuotaCalHelper. It keeps no state between calls.
 */
package kd.mpscmm.msbd.mservice.quotamodel;

import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.mservice.api.quota.IQuotaService;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaCalHelper;
import kd.mpscmm.msbd.quotamodel.business.helper.QuotaSchemeHelper;

/**
 * 定量服务接口的实现类
 *
 */
public class QuotaServiceImpl implements IQuotaService {

	private static final Log log = LogFactory.getLog(QuotaServiceImpl.class);

	@Override
	public Set<String> quotaQueryMatchKey(Long quotaSchemeID) {
		return QuotaSchemeHelper.queryMatchKey(quotaSchemeID);
	}

	@Override
	public Map<String, Object> quotaQueryService(Map<String, Object> queryMap) {
		// Neither this map nor the calculation map is checked here, so handling of null or missing
		// keys rests on QuotaCalHelper.
		return QuotaCalHelper.getQuota(queryMap);
	}

	@Override
	public Map<String, Object> quotaCalculateService(Map<String, Object> calMap) {
		return QuotaCalHelper.getQuotaResult(calMap);
	}

}
