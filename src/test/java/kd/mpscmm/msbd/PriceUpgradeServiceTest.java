/*
 * Runs the three price upgrade services against small seeded tables and checks the rows each one
 * leaves behind. Each service is looked up by name and called through the same before-SQL hook.
 * The assertions read back concatenated columns, so one string per row captures the whole outcome.
 * One test checks that a failed copy reports failure and leaves no partial data.
 */
package kd.mpscmm.msbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.mpscmm.msbd.servicehelper.ServiceFactory;

public class PriceUpgradeServiceTest {

	/**
	 * Every call passes the same fixed version, schema and script arguments; only the service name
	 * differs.
	 */
	private static UpgradeResult upgrade(String serviceName) {
		return ((IUpgradeService) ServiceFactory.getService(serviceName)).beforeExecuteSqlWithResult("1.0", "1", "scm", "x.sql");
	}

	@Test
	public void ctlStrategyIsCopiedForEntitiesWithoutAView() {
		// Only plat_quotestrategy owns a control strategy, and pm_quotestrategy already has a view
		// of its own.
		TestDB.reset("INSERT INTO T_BD_BASEDATAVIEW (FID, FBASEDATAID, FCTRLVIEW) VALUES ('V1', 'plat_quotestrategy', 9),"
				+ " ('V2', 'pm_quotestrategy', 8)",
				"INSERT INTO T_BD_CTRLSTRATEGY (FID, FNUMBER, FBASEDATAID, FBASEDATAVIEWID) VALUES"
						+ " (10, 'C1', 'plat_quotestrategy', 'V1')",
				"INSERT INTO T_BD_CTRLSTRATEGYDETAIL (FID, FENTRYID, FSEQ, FCTRLSTRATEGY) VALUES (10, 100, 1, '5')",
				"INSERT INTO T_BD_DEFAULTCTRLSTRATEGY VALUES (1218864915322781696, 'X'), (1558863007281328128, NULL),"
						+ " (1558879205784039424, 'Y'), (7, 'Z')");
		upgrade("PriceCtlStrategyUpgradeService");

		// sm_quotestrategy gains a view carrying plat's control view 9, while pm keeps its single
		// view with 8.
		assertEquals(Arrays.asList("plat_quotestrategy 9", "pm_quotestrategy 8", "sm_quotestrategy 9"),
				TestDB.column("SELECT FBASEDATAID || ' ' || FCTRLVIEW FROM T_BD_BASEDATAVIEW ORDER BY 1"));
		// Control strategy C1 and its detail value 5 are copied to the new sm view only; pm, which
		// already had a view, gets none.
		assertEquals(Arrays.asList("plat_quotestrategy C1 5", "sm_quotestrategy C1 5"),
				TestDB.column("SELECT s.FBASEDATAID || ' ' || s.FNUMBER || ' ' || d.FCTRLSTRATEGY"
						+ " FROM T_BD_BASEDATAVIEW v JOIN T_BD_CTRLSTRATEGY s ON s.FBASEDATAVIEWID = v.FID"
						+ " JOIN T_BD_CTRLSTRATEGYDETAIL d ON d.FID = s.FID ORDER BY 1"));
		// Rows sort by FID, so 7 comes first and keeps Z. The three long ids all end with X, the
		// value the first of them held, which replaces both NULL and Y.
		assertEquals(Arrays.asList("Z", "X", "X", "X"),
				TestDB.column("SELECT FDEFAULTCTRLSTRATEGY FROM T_BD_DEFAULTCTRLSTRATEGY ORDER BY FID"));
	}

	@Test
	public void priceModelMovesResultEntriesAndParsesConditions() {
		// Scheme 1 carries a JSON source condition, scheme 2 already has a use, and scheme 3 is
		// preset.
		TestDB.reset("INSERT INTO T_PLAT_QUOTESCHEME (FID, FISPRESET, FUSE, FQUOTEENTITY, FPRICESOURCEENTITY,"
				+ " FQUOTESRCCONDITION) VALUES (1, '0', NULL, 'sm_salorder', 'sm_salepricelist',"
				+ " '{\"filterRow\":[{\"fieldName\":\"material\",\"compareType\":\"=\",\"value\":\"1001\"}]}'),"
				+ " (2, '0', 'sal', 'pm_purorderbill', NULL, NULL), (3, '1', NULL, 'sm_salorder', NULL, NULL)",
				"INSERT INTO T_PLAT_QUOTESCHEMEENTRY (FID, FENTRYID, FSEQ, FSOURCESIGN, FQUOTEPATTERN, FQUOTESIGN) VALUES"
						+ " (1, 11, 1, 'material', 'A', 'billentry.material'), (1, 12, 2, 'price', 'B', 'billentry.price'),"
						+ " (1, 13, 3, 'customer', 'A', 'customer')",
				"INSERT INTO T_PLAT_QUOTESTENTRY (FID, FENTRYID, FSEQ, FQUOTESCHEMEID, FPRICESOURCEPRECON_TAG) VALUES"
						+ " (1, 1, 1, 1, NULL), (1, 2, 2, 1, 'kept')",
				"INSERT INTO T_BD_PRICELISTTYPE (FID, FNUMBER) VALUES (1, 'PT1')",
				"INSERT INTO T_BD_PRICELISTTYPE_L (FPKID, FID, FNAME) VALUES ('L1', 1, '类型1')");
		upgrade("PriceModelUpgradeService");

		// Non-preset schemes get a use, and scheme 2's existing sal becomes pur; the preset scheme
		// keeps NULL.
		assertEquals(Arrays.asList("sal", "pur", null), TestDB.column("SELECT FUSE FROM T_PLAT_QUOTESCHEME ORDER BY FID"));
		// The pattern B row leaves the match entries, and customer moves up from seq 3 to seq 2.
		assertEquals(Arrays.asList("1 material", "2 customer"),
				TestDB.column("SELECT FSEQ || ' ' || FSOURCESIGN FROM T_PLAT_QUOTESCHEMEENTRY ORDER BY FSEQ"));
		// The moved row reappears among the result entries with seq 1, its values now in the R
		// columns.
		assertEquals(Arrays.asList("1 1 price billentry.price"),
				TestDB.column("SELECT FID || ' ' || FSEQ || ' ' || FSOURCESIGNR || ' ' || FQUOTESIGNR FROM T_PLAT_QUOTESCHEMEENTRY_R"));
		// The entry without a tag receives scheme 1's condition wrapped in filterCondition, plus a
		// readable description. The entry that already held kept is untouched, and COALESCE turns
		// its NULL description into an empty suffix.
		assertEquals(Arrays.asList("{\"filterCondition\":{\"filterRow\":[{\"compareType\":\"=\",\"fieldName\":\"material\","
				+ "\"value\":\"1001\"}]}} material = '1001'", "kept"), TestDB.column("SELECT FPRICESOURCEPRECON_TAG"
						+ " || COALESCE(' ' || FPRICESOURCEPRECONDESC, '') FROM T_PLAT_QUOTESTENTRY ORDER BY FENTRYID"));
		// The price list type and its localized name are copied to the T_MSBD tables.
		assertEquals(Arrays.asList("PT1 类型1"), TestDB.column("SELECT t.FNUMBER || ' ' || l.FNAME FROM T_MSBD_PRICELISTTYPE t"
				+ " JOIN T_MSBD_PRICELISTTYPE_L l ON l.FID = t.FID"));
	}

	@Test
	public void priceListTypesAreCopiedTogetherOrTheFailureIsReported() {
		// The target localized table already holds L1, so copying the same key must collide.
		TestDB.reset("INSERT INTO T_BD_PRICELISTTYPE (FID, FNUMBER) VALUES (1, 'PT1')",
				"INSERT INTO T_BD_PRICELISTTYPE_L (FPKID, FID, FNAME) VALUES ('L1', 1, '类型1')",
				"INSERT INTO T_MSBD_PRICELISTTYPE_L (FPKID, FID, FNAME) VALUES ('L1', 1, '上次升级留下的')");
		assertFalse(upgrade("PriceModelUpgradeService").isSuccess());
		// The header row is expected to be absent as well, so the two tables are copied together
		// or not at all.
		assertEquals(Arrays.asList(), TestDB.column("SELECT FNUMBER FROM T_MSBD_PRICELISTTYPE"));
	}

	@Test
	public void permissionsAreCopiedToAppsThatHoldNoneForTheEntity() {
		// U0 and U1 hold plat_quotefactor under different apps, and the app ids are used exactly
		// as given.
		TestDB.reset("INSERT INTO T_PERM_USERPERMDETAIL (FENTRYID, FID, FPERMITEMID, FENTITYTYPEID, FBIZAPPID) VALUES"
				+ " ('E0', 'U0', 'P0', 'plat_quotefactor', '/JJVO8XV9MVB'),"
				+ " ('E1', 'U1', 'P1', 'plat_quotefactor', '/I7NUYD188S1'),"
				+ " ('E2', 'U2', 'P2', 'plat_quotescheme', '/I7NUYD188S1')",
				"INSERT INTO T_PERM_BIZROLEPERM (FENTRYID, FID, FPERMITEMID, FENTITYTYPEID, FBIZAPPID) VALUES"
						+ " (1, 'R1', 'P3', 'sm_salepricelist', '0TQ1AD/TH/J9')");
		upgrade("PricePermUpgradeService");

		// U1's row is copied to three further apps, but not to the app where U0 already holds
		// plat_quotefactor, and U0 gets no copies. U2's plat_quotescheme row also yields rows for
		// pm_quotescheme and sm_quotescheme.
		assertEquals(Arrays.asList("U0 plat_quotefactor /JJVO8XV9MVB", "U1 plat_quotefactor /I7NUYD188S1",
				"U1 plat_quotefactor /JJVQ13HQZAJ", "U1 plat_quotefactor 0TQ1AD/TH/J9", "U1 plat_quotefactor 0TQ1U=8EFQKR",
				"U2 plat_quotescheme /I7NUYD188S1", "U2 plat_quotescheme 1UYTX8AD4TSG", "U2 pm_quotescheme /JJVO8XV9MVB",
				"U2 pm_quotescheme 0TQ1U=8EFQKR", "U2 sm_quotescheme /JJVQ13HQZAJ", "U2 sm_quotescheme 0TQ1AD/TH/J9"),
				TestDB.column("SELECT FID || ' ' || FENTITYTYPEID || ' ' || FBIZAPPID FROM T_PERM_USERPERMDETAIL ORDER BY 1"));
		// The role permission gains one app besides the one it already had.
		assertEquals(Arrays.asList("R1 sm_salepricelist /JJVQ13HQZAJ", "R1 sm_salepricelist 0TQ1AD/TH/J9"),
				TestDB.column("SELECT FID || ' ' || FENTITYTYPEID || ' ' || FBIZAPPID FROM T_PERM_BIZROLEPERM ORDER BY 1"));
	}
}
