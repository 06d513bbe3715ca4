/*
 * Drives QuoteService end to end over in-memory tables: a sales order table, a price list, and
 * quote configuration for org 100 with two schemes. The tests cover pricing rows passed in and
 * rows read by bill id, and falling back from one scheme to the next. They also cover strategy
 * range conditions, the field list returned to callers, the entry checks across orgs, and the rows
 * written to the quote log.
 */
package kd.mpscmm.msbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.mpscmm.msbd.mservice.api.price.QuoteService;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.servicehelper.ServiceFactory;

public class QuoteServiceTest {
	private static final String ORDER = "sm_salorder";
	private final QuoteService service = (QuoteService) ServiceFactory.getService("QuoteService");

	/**
	 * Strategy 1 of org 100: scheme 11 by material and customer, then scheme 12 by material over the
	 * price rows of customer 0. Price rows: 1001/7 → 10, 1002/7 → 20 and 25, 1003/0 → 30, 1002/0 → 99.
	 */
	@Before
	public void setUp() {
		// The bill and price list tables are created for each test, and their columns use the
		// plain field names.
		TestDB.reset("CREATE TABLE t_sm_salorder (id BIGINT, entryid BIGINT, customer BIGINT, material BIGINT,"
				+ " qty DECIMAL(10, 2), price DECIMAL(10, 2), flag BOOLEAN)",
				"CREATE TABLE t_sm_salepricelist (id BIGINT, material BIGINT, customer BIGINT, price DECIMAL(10, 2))",
				"INSERT INTO t_sm_salepricelist VALUES (1, 1001, 7, 10), (2, 1002, 7, 20), (3, 1002, 7, 25),"
						+ " (4, 1003, 0, 30), (5, 1002, 0, 99)",
				"INSERT INTO T_PLAT_QUOTESCHEME (FID, FNUMBER, FQUOTEENTITY, FPRICESOURCEENTITY) VALUES"
						+ " (11, 'S11', 'sm_salorder', 'sm_salepricelist'), (12, 'S12', 'sm_salorder', 'sm_salepricelist')",
				"INSERT INTO T_PLAT_QUOTESCHEMEENTRY (FID, FENTRYID, FSEQ, FSOURCESIGN, FQUOTEPATTERN, FQUOTESIGN) VALUES"
						+ " (11, 111, 1, 'material', 'A', 'billentry.material'), (11, 112, 2, 'customer', 'A', 'customer'),"
						+ " (12, 121, 1, 'material', 'A', 'billentry.material')",
				"INSERT INTO T_PLAT_QUOTESCHEMEENTRY_R (FID, FENTRYID, FSEQ, FSOURCESIGNR, FQUOTESIGNR) VALUES"
						+ " (11, 113, 1, 'price', 'billentry.price'), (12, 122, 1, 'price', 'billentry.price')",
				"INSERT INTO T_PLAT_QUOTESTRATEGY (FID, FNUMBER, FORGID, FHEADQUOTEBILL, FISOPENLOG) VALUES"
						+ " (1, 'QS1', 100, 'sm_salorder', '1')",
				"INSERT INTO T_PLAT_QUOTESTENTRY (FID, FENTRYID, FSEQ, FQUOTESCHEMEID, FPRICESOURCEPRECON_TAG) VALUES"
						+ " (1, 2, 2, 12, '{\"filterCondition\":{\"filterRow\":[{\"fieldName\":\"customer\","
						+ "\"compareType\":\"=\",\"value\":\"0\"}]}}'), (1, 1, 1, 11, NULL)");
	}

	/**
	 * Every row belongs to bill 500 and customer 7; entryid is what keys the result.
	 */
	private static Map<String, Object> row(long entryID, long material, double qty) {
		Map<String, Object> row = new HashMap<>();
		row.put("id", 500L);
		row.put("entryid", entryID);
		row.put("customer", 7L);
		row.put("material", material);
		row.put("qty", qty);
		return row;
	}

	/**
	 * Each org's results are keyed by entry id as text; a row without a price is absent and yields
	 * null.
	 */
	private static String price(Map<Long, Map<String, ?>> result, long org, String entryID) {
		Object prices = result.get(org).get(entryID);
		return prices == null ? null : String.valueOf(((Map<?, ?>) prices).get("price"));
	}

	private static Map<String, Object> param(String key, Object value) {
		Map<String, Object> param = new HashMap<>();
		param.put(key, value);
		return param;
	}

	@Test
	public void quoteByMapTakesSchemesInOrderAndStopsAtTheFirstPrice() {
		Map<Long, List<Map<String, Object>>> rows = new HashMap<>();
		// Row 4 (material 1004) has no price anywhere, and org 200 has no strategy.
		rows.put(100L, Arrays.asList(row(1, 1001, 1), row(2, 1002, 1), row(3, 1003, 1), row(4, 1004, 1)));
		rows.put(200L, Arrays.asList(row(1, 1001, 1)));
		Map<Long, Map<String, ?>> result = service.quoteByMapIgnoreExpWithParam(rows, ORDER, param("auto", "1"));

		assertEquals("10.00", price(result, 100L, "1"));
		// Scheme 11 finds 20 and 25 for 1002/7 and takes the first. Scheme 12's 99 for 1002/0 is
		// never reached because the row already has a price.
		assertEquals("20.00", price(result, 100L, "2"));
		// 1003 has no price row for customer 7, so scheme 11 fails and scheme 12, limited to
		// customer 0, supplies 30.
		assertEquals("30.00", price(result, 100L, "3"));
		// There are three entries, because row 4 gets no price and is left out.
		assertEquals(3, result.get(100L).size());
		assertEquals(Boolean.FALSE, result.get(200L).get("success"));
		assertEquals("取价异常信息 ：取价组织未维护取价策略。", result.get(200L).get("msg"));
		// Org 200 leaves an exception log with FAUTO 0, and org 100 a quote log with FAUTO 1; the
		// call passed auto=1.
		assertEquals(Arrays.asList("exp 200 0", "quote 100 1"),
				TestDB.column("SELECT FTYPE || ' ' || FORGID || ' ' || FAUTO FROM T_PLAT_QUOTELOG ORDER BY FTYPE"));
		assertTrue(TestDB.column("SELECT FRESULT FROM T_PLAT_QUOTELOG WHERE FTYPE = 'quote'").get(0)
				.contains("S12取到价格的行：[3]"));
	}

	@Test
	public void rowsOfTwoStrategiesOrOfNoneGetNoPriceAndAreLogged() {
		// Strategy 1 now needs qty >= 5, and strategy 2, added next with scheme 11 only, needs
		// material 1001.
		insertPrecondition(1, "billentry.qty", ">=", "5");
		insertPrecondition(2, "billentry.material", "=", "1001");
		TestDB.exec("INSERT INTO T_PLAT_QUOTESTRATEGY (FID, FNUMBER, FORGID,"
				+ " FHEADQUOTEBILL, FISOPENLOG) VALUES (2, 'QS2', 100, 'sm_salorder', '1')");
		TestDB.exec("INSERT INTO T_PLAT_QUOTESTENTRY (FID, FENTRYID, FSEQ,"
				+ " FQUOTESCHEMEID) VALUES (2, 3, 1, 11)");
		Map<Long, List<Map<String, Object>>> rows = new HashMap<>();
		// Row 1 (1001, qty 10) fits both strategies, row 2 (1002, qty 1) fits neither, and row 3
		// (1003, qty 10) fits strategy 1 only.
		rows.put(100L, Arrays.asList(row(1, 1001, 10), row(2, 1002, 1), row(3, 1003, 10)));
		// A null customer parameter is accepted.
		Map<Long, Map<String, ?>> result = service.quoteByMapIgnoreExpWithParam(rows, ORDER, null);

		assertEquals(null, price(result, 100L, "1"));
		assertEquals(null, price(result, 100L, "2"));
		// Row 3 still falls through scheme 11 to scheme 12 of strategy 1 and gets 30.
		assertEquals("30.00", price(result, 100L, "3"));
		assertEquals(Arrays.asList("同时符合多个取价策略的行：[1]；没有符合取价策略的行：[2]"),
				TestDB.column("SELECT FRESULT FROM T_PLAT_QUOTELOG WHERE FTYPE = 'strategy'"));
	}

	/**
	 * The tag is bare FilterCondition JSON with no filterCondition wrapper, and the entry id is
	 * the strategy id plus 10.
	 */
	private static void insertPrecondition(long strategyID, String field, String compare, String value) {
		TestDB.exec("INSERT INTO T_PLAT_QUOTECONENTRY (FID, FENTRYID, FSEQ,"
				+ " FQSPRECONDITION_TAG) VALUES (?, ?, 1, ?)", new Object[] { strategyID, strategyID + 10,
						"{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"" + compare
								+ "\",\"value\":\"" + value + "\"}]}" });
	}

	@Test
	public void quoteByIDsReadsTheBillRows() {
		TestDB.exec("INSERT INTO t_sm_salorder (id, entryid, customer, material,"
				+ " qty) VALUES (500, 1, 7, 1001, 1), (500, 2, 7, 1003, 1), (600, 3, 7, 1002, 1)");
		// An empty precondition tag on strategy 1 must not exclude rows, since both entries still
		// get a price.
		TestDB.exec("INSERT INTO T_PLAT_QUOTECONENTRY (FID, FENTRYID, FSEQ, FQSPRECONDITION_TAG) VALUES (1, 11, 1, '')");
		Map<Long, List<Long>> ids = new HashMap<>();
		ids.put(100L, Arrays.asList(500L));
		// Only bill 500 is requested, so entry 3 of bill 600 is never read.
		Map<Long, Map<String, ?>> result = service.quoteByIDsIgnoreExpWithParam(ids, ORDER, new HashMap<>());

		assertEquals("10.00", price(result, 100L, "1"));
		assertEquals("30.00", price(result, 100L, "2"));
		assertEquals(2, result.get(100L).size());
	}

	@Test
	public void queryMapKeyGivesTheFieldsOrTheEntryFailures() {
		insertPrecondition(1, "billentry.qty", ">=", "5");
		Map<Long, Map<String, ?>> keys = service.queryMapKeyIgnoreExp(new Long[] { 100L }, ORDER, new HashMap<>());
		// id and entryid come first, then scheme 11's match fields, then qty from the condition;
		// scheme 12's material adds nothing new. A name is flagged true when it carried a dot.
		assertEquals("{id=false, entryid=true, material=true, customer=false, qty=true}", keys.get(100L).toString());

		// org 300 quotes a header and an entry field at once; org 400 quotes another entry than org 100
		TestDB.exec("INSERT INTO T_PLAT_QUOTESTRATEGY (FID, FNUMBER, FORGID,"
				+ " FHEADQUOTEBILL) VALUES (3, 'QS3', 300, 'sm_salorder'), (4, 'QS4', 400, 'sm_salorder')");
		TestDB.exec("INSERT INTO T_PLAT_QUOTESCHEME (FID, FNUMBER) VALUES"
				+ " (13, 'S13'), (14, 'S14')");
		TestDB.exec("INSERT INTO T_PLAT_QUOTESCHEMEENTRY_R (FID, FENTRYID, FSEQ,"
				+ " FSOURCESIGNR, FQUOTESIGNR) VALUES (13, 131, 1, 'price', 'price'), (13, 132, 2, 'price',"
				+ " 'billentry.price'), (14, 141, 1, 'price', 'otherentry.price')");
		TestDB.exec("INSERT INTO T_PLAT_QUOTESTENTRY (FID, FENTRYID, FSEQ,"
				+ " FQUOTESCHEMEID) VALUES (3, 5, 1, 13), (4, 6, 1, 14)");

		// Scheme 13 writes both to price on the header and to billentry.price, so org 300 is
		// rejected.
		keys = service.queryMapKeyIgnoreExp(new Long[] { 300L }, ORDER, new HashMap<>());
		assertEquals("取价异常信息 ：不支持单头和分录同时取价以及多分录同时取价。", keys.get(300L).get("msg"));
		// Org 100 alone was accepted, but together with org 400, whose result goes to otherentry,
		// both orgs get the cross-org message.
		keys = service.queryMapKeyIgnoreExp(new Long[] { 100L, 400L }, ORDER, new HashMap<>());
		for (long org : new long[] { 100L, 400L }) {
			assertEquals("取价异常信息 ：同一单据取价方案在不同组织下配置了不同的取价分录，目前不支持多分录取价。", keys.get(org).get("msg"));
		}
		// Each failing org leaves one exception log row.
		assertEquals(Arrays.asList("100", "300", "400"),
				TestDB.column("SELECT FORGID FROM T_PLAT_QUOTELOG WHERE FTYPE = 'exp' ORDER BY FORGID"));
	}

	@Test
	public void dataTypeAdapteUnquotesNumbersAndBooleans() {
		// qty loses its quotes and flag's '1' becomes true, while 'x' and the field nothere stay
		// as written.
		assertEquals("qty >= 5 AND flag = true AND material = 'x' AND nothere = '1'", PriceHelper.dataTypeAdapte(
				"qty >= '5' AND flag = '1' AND material = 'x' AND nothere = '1'", EntityMetadataCache.getDataEntityType(ORDER)));
	}
}
