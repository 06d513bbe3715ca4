/*
 * Base for price logs used as AutoCloseable resources. Subclasses gather details while pricing
 * runs and decide in close whether writeLog inserts one T_PLAT_QUOTELOG row.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 取价日志：关闭时写入 T_PLAT_QUOTELOG
 */
public abstract class AbstractQuoteLogProxy implements AutoCloseable {

	protected final boolean isOpenLog;

	protected final Long orgID;

	protected final String entityType;

	/**
	 * Each subclass decides how this flag affects close.
	 */
	protected boolean cancle;

	protected AbstractQuoteLogProxy(boolean isOpenLog, Long orgID, String entityType) {
		this.isOpenLog = isOpenLog;
		this.orgID = orgID;
		this.entityType = entityType;
	}

	public void setCancle(boolean cancle) {
		this.cancle = cancle;
	}

	/**
	 * Each call takes a fresh global id for FID and stores auto as "1" or "0".
	 */
	protected void writeLog(String type, Object strategyID, boolean auto, String result) {
		DB.execute(DBRoute.of("scm"), "INSERT INTO T_PLAT_QUOTELOG (FID, FTYPE, FORGID, FENTITY, FSTRATEGYID, FAUTO, "
				+ "FRESULT) VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[] { DB.genGlobalLongIds(1)[0], type, orgID,
						entityType, strategyID, auto ? "1" : "0", result });
	}

	/**
	 * Redeclared without a checked exception, so try-with-resources needs no catch block.
	 */
	@Override
	public abstract void close();
}
