/*
 * Bundles the rows to be priced with the organization, the row-key layout and the entity type for
 * one strategy run.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;

/**
 * 一个取价策略的取价参数
 */
public class QuoteParam {

	private final DataSet dataSet;

	private final Long orgID;

	/**
	 * Its last id field picks the column that QuoteAdvanceEngine uses as the row key.
	 */
	private final PriceEntityKeyInfo keyInfo;

	private final String entityType;

	/**
	 * Starts empty for each instance and is returned live, so callers add extra parameters through
	 * getOtherParam.
	 */
	private final Map<String, Object> otherParam = new HashMap<>();

	public QuoteParam(DataSet dataSet, Long orgID, PriceEntityKeyInfo keyInfo, String entityType) {
		this.dataSet = dataSet;
		this.orgID = orgID;
		this.keyInfo = keyInfo;
		this.entityType = entityType;
	}

	public DataSet getDataSet() {
		return dataSet;
	}

	public PriceEntityKeyInfo getKeyInfo() {
		return keyInfo;
	}

	public Map<String, Object> getOtherParam() {
		return otherParam;
	}
}
