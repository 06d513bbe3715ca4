/*
 * Reads a quota scheme's match keys from its entry table.
 */
package kd.mpscmm.msbd.quotamodel.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 配额方案
 */
public class QuotaSchemeHelper {

	/**
	 * 配额方案的匹配字段，按分录顺序
	 */
	public static Set<String> queryMatchKey(Long quotaSchemeID) {
		return DB.query(DBRoute.of("scm"), "SELECT FMATCHKEY FROM T_MSBD_QUOTASCHEMEENTRY WHERE FID = ? ORDER BY FSEQ",
				new Object[] { quotaSchemeID }, resultSet -> {
					// The LinkedHashSet keeps FSEQ order and drops a repeated key. A scheme
					// without entries yields an empty set, and queryQuota then filters by scheme
					// only.
					Set<String> matchKeys = new LinkedHashSet<>();
					while (resultSet.next()) {
						matchKeys.add(resultSet.getString("FMATCHKEY"));
					}
					return matchKeys;
				});
	}
}
