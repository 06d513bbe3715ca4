/*
 * Checks the quota service against one enabled and one disabled scheme: match keys, queries on
 * every match key, splitting a quantity by ratio, and the message for each missing or unmatched
 * input.
 */
package kd.mpscmm.msbd;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.mpscmm.msbd.mservice.api.quota.IQuotaService;
import kd.mpscmm.msbd.servicehelper.ServiceFactory;

public class QuotaServiceTest {
	private final IQuotaService service = (IQuotaService) ServiceFactory.getService("msbdQuotaService");

	/** Scheme 1 matches on material then org; scheme 2 is disabled. */
	@Before
	public void setUp() {
		// Entry seq puts material (seq 1) before org (seq 2), although org has the lower entry id.
		// Quota rows 1 to 3 match org 100 and material 1001, row 4 differs in material, row 5 in
		// org, and row 6 sits in the disabled scheme.
		TestDB.reset("INSERT INTO T_MSBD_QUOTASCHEME (FID, FNUMBER, FENABLE) VALUES (1, 'Q1', '1'), (2, 'Q2', '0')",
				"INSERT INTO T_MSBD_QUOTASCHEMEENTRY (FID, FENTRYID, FSEQ, FMATCHKEY) VALUES (1, 11, 2, 'org'),"
						+ " (1, 12, 1, 'material')",
				"INSERT INTO T_MSBD_QUOTA (FID, FSCHEMEID, FORG, FMATERIAL, FSUPPLIER, FRATIO) VALUES"
						+ " (1, 1, 100, 1001, 501, 1), (2, 1, 100, 1001, 502, 1), (3, 1, 100, 1001, 503, 1),"
						+ " (4, 1, 100, 1002, 504, 1), (5, 1, 200, 1001, 505, 1), (6, 2, 100, 1001, 506, 1)");
	}

	/**
	 * HashMap accepts null values, which the failure test relies on to leave out a scheme or an
	 * org.
	 */
	private static Map<String, Object> query(Object schemeID, Object org, Object material) {
		Map<String, Object> query = new HashMap<>();
		query.put("schemeid", schemeID);
		query.put("org", org);
		query.put("material", material);
		return query;
	}

	@Test
	public void matchKeysComeInEntryOrder() {
		// Keys follow FSEQ, not FENTRYID, and an unknown scheme gives an empty set rather than an
		// error.
		assertEquals("[material, org]", service.quotaQueryMatchKey(1L).toString());
		assertEquals("[]", service.quotaQueryMatchKey(9L).toString());
	}

	@Test
	public void quotaQueryMatchesEveryKeyOfTheSchemeAndOnlyThose() {
		Map<String, Object> query = query(1, 100, 1001);
		// supplier is not a match key of scheme 1, so its value 999 must not filter anything out.
		query.put("supplier", 999);
		Map<String, Object> result = service.quotaQueryService(query);
		assertEquals(Boolean.TRUE, result.get("success"));
		assertEquals("[{supplier=501, ratio=1.0000000000}, {supplier=502, ratio=1.0000000000}, "
				+ "{supplier=503, ratio=1.0000000000}]", result.get("quota").toString());
	}

	@Test
	public void quotaCalculateLeavesTheRoundingRemainderOnTheLastLine() {
		Map<String, Object> cal = query(1, 100, 1001);
		// qty is given as text here and as an Integer in the failure test.
		cal.put("qty", "10.00");
		Map<String, Object> result = service.quotaCalculateService(cal);
		assertEquals(Boolean.TRUE, result.get("success"));
		// Splitting 10 over three equal ratios gives 3.33 twice; the last line takes the
		// remainder, 10.00 − 6.66 = 3.34.
		assertEquals("[{supplier=501, ratio=1.0000000000, qty=3.33}, {supplier=502, ratio=1.0000000000, qty=3.33}, "
				+ "{supplier=503, ratio=1.0000000000, qty=3.34}]", result.get("result").toString());
	}

	@Test
	public void missingOrUnknownInputsFail() {
		assertEquals("配额方案不存在或未启用。", service.quotaQueryService(query(null, 100, 1001)).get("msg"));
		assertEquals("配额方案不存在或未启用。", service.quotaQueryService(query(2, 100, 1001)).get("msg"));
		assertEquals("匹配字段org没有值。", service.quotaQueryService(query(1, null, 1001)).get("msg"));
		assertEquals("数量不能为空。", service.quotaCalculateService(query(1, 100, 1001)).get("msg"));
		Map<String, Object> cal = query(1, 300, 1001);
		cal.put("qty", 5);
		// Org 300 has no quota rows, so even a complete input fails to match.
		assertEquals("未匹配到配额。", service.quotaCalculateService(cal).get("msg"));
	}
}
