/*
 * Exception log that writes one "exp" row on close, only when logging is on and the cancel flag
 * has been cleared.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

/**
 * 取价异常日志：setCancle(false) 后关闭时记录一行
 */
public class QuoteExpLogProxy extends AbstractQuoteLogProxy {

	private String logResult = "";

	public QuoteExpLogProxy(boolean isOpenLog, Long orgID, String entityType) {
		super(isOpenLog, orgID, entityType);
		// Starts cancelled, so nothing is written unless setCancle(false) is called before close.
		this.cancle = true;
	}

	public void setLogResult(String logResult) {
		this.logResult = logResult;
	}

	@Override
	public void close() {
		if (isOpenLog && !cancle) {
			writeLog("exp", null, false, logResult);
		}
	}
}
