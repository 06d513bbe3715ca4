/*
 * Looks up supplier quota ratios for a quota scheme and splits a quantity across them. Both public
 * methods go through queryQuota, which checks that the scheme is enabled and builds an equality
 * filter from the scheme's match keys. It then returns the quota rows, or records a failure in the
 * shared result map and returns null. Results are plain maps with a success flag and either the
 * data or msg.
 */
package kd.mpscmm.msbd.quotamodel.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 配额查询与配额计算
 */
public class QuotaCalHelper {

	/**
	 * 按配额方案的匹配字段查询配额：{success, quota:[{supplier, ratio}]}，失败时 {success:false, msg}
	 */
	public static Map<String, Object> getQuota(Map<String, Object> queryMap) {
		Map<String, Object> result = new HashMap<>();
		// A null return means the result map already holds the failure. An empty list still counts
		// as success here.
		List<Map<String, Object>> quotas = queryQuota(queryMap, result);
		if (quotas != null) {
			result.put("success", Boolean.TRUE);
			result.put("quota", quotas);
		}
		return result;
	}

	/**
	 * 按配额比例拆分数量：{success, result:[{supplier, ratio, qty}]}，尾差计入最后一行
	 */
	public static Map<String, Object> getQuotaResult(Map<String, Object> calMap) {
		Map<String, Object> result = new HashMap<>();
		Object qtyValue = calMap.get("qty");
		// Checked before any query, so a missing qty fails without touching the database.
		if (qtyValue == null) {
			return fail(result, ResManager.loadKDString("数量不能为空。", "QuotaCalHelper_3", "mpscmm-msbd-business", new Object[0]));
		}
		List<Map<String, Object>> quotas = queryQuota(calMap, result);
		if (quotas == null) {
			return result;
		}
		// Unlike getQuota, finding no matching quota is a failure when splitting.
		if (quotas.isEmpty()) {
			return fail(result, ResManager.loadKDString("未匹配到配额。", "QuotaCalHelper_4", "mpscmm-msbd-business", new Object[0]));
		}
		BigDecimal qty = new BigDecimal(qtyValue.toString());
		// The split keeps the input's decimal places, with a floor of 0: 10 gives scale 0, 10.5
		// gives 1 and 1E+3 gives 0.
		int scale = Math.max(qty.scale(), 0);
		// Ratios are divided by their sum, so they need not add up to 100.
		BigDecimal ratioSum = BigDecimal.ZERO;
		for (Map<String, Object> quota : quotas) {
			ratioSum = ratioSum.add((BigDecimal) quota.get("ratio"));
		}
		BigDecimal left = qty;
		// Example: qty 10 with ratios 1, 1, 1 gives 10 / 3 rounded to 3, then 3 again, and the
		// last row takes 10 − 3 − 3 = 4. With several rows whose ratios sum to zero, divide throws
		// ArithmeticException.
		for (int i = 0; i < quotas.size(); i++) {
			Map<String, Object> quota = quotas.get(i);
			BigDecimal part = left;
			if (i < quotas.size() - 1) {
				part = qty.multiply((BigDecimal) quota.get("ratio")).divide(ratioSum, scale, RoundingMode.HALF_UP);
				left = left.subtract(part);
			}
			quota.put("qty", part);
		}
		result.put("success", Boolean.TRUE);
		result.put("result", quotas);
		return result;
	}

	/**
	 * 匹配配额方案下各匹配字段都相等的配额行；参数不全时写入失败信息并返回null
	 */
	private static List<Map<String, Object>> queryQuota(Map<String, Object> queryMap, Map<String, Object> result) {
		Object schemeID = queryMap.get("schemeid");
		// A null schemeid and a scheme that is absent or not enabled both fail the same way.
		boolean enabled = schemeID != null && DB.query(DBRoute.of("scm"),
				"SELECT 1 FROM T_MSBD_QUOTASCHEME WHERE FID = ? AND FENABLE = '1'", new Object[] { schemeID },
				resultSet -> resultSet.next());
		if (!enabled) {
			fail(result, ResManager.loadKDString("配额方案不存在或未启用。", "QuotaCalHelper_1", "mpscmm-msbd-business", new Object[0]));
			return null;
		}
		// schemeid must parse as a Long, otherwise NumberFormatException is thrown.
		Set<String> matchKeys = QuotaSchemeHelper.queryMatchKey(Long.valueOf(schemeID.toString()));
		StringBuilder sql = new StringBuilder("SELECT FSUPPLIER, FRATIO FROM T_MSBD_QUOTA WHERE FSCHEMEID = ?");
		List<Object> params = new ArrayList<>();
		params.add(schemeID);
		for (String matchKey : matchKeys) {
			Object value = queryMap.get(matchKey);
			if (value == null) {
				fail(result, String.format(ResManager.loadKDString("匹配字段%s没有值。", "QuotaCalHelper_2",
						"mpscmm-msbd-business", new Object[0]), matchKey));
				return null;
			}
			// Each match key maps to the column F plus the key in upper case, so material becomes
			// FMATERIAL. Every key needs a non-null value in the input map.
			sql.append(" AND F").append(matchKey.toUpperCase()).append(" = ?");
			params.add(value);
		}
		// Ordering by FID fixes which row comes last and so receives the remainder in
		// getQuotaResult.
		sql.append(" ORDER BY FID");
		return DB.query(DBRoute.of("scm"), sql.toString(), params.toArray(), resultSet -> {
			List<Map<String, Object>> quotas = new ArrayList<>();
			while (resultSet.next()) {
				Map<String, Object> quota = new LinkedHashMap<>();
				quota.put("supplier", resultSet.getLong("FSUPPLIER"));
				quota.put("ratio", resultSet.getBigDecimal("FRATIO"));
				quotas.add(quota);
			}
			return quotas;
		});
	}

	/**
	 * Returns the same map, so callers can record a failure and return it in one statement.
	 */
	private static Map<String, Object> fail(Map<String, Object> result, String msg) {
		result.put("success", Boolean.FALSE);
		result.put("msg", msg);
		return result;
	}
}
