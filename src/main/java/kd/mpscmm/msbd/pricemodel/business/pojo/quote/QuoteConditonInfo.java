/*
 * Pairs one range condition's filter expression with the bill properties it reads; the constructor
 * keeps the given list without copying it.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.List;

/**
 * 取价策略的一个取价范围条件
 */
public class QuoteConditonInfo {

	/** 条件表达式，字段为单据属性的简单名称 */
	private final String qs_preFilter;

	/** 条件用到的单据属性，如 billentry.material、customer */
	private final List<String> fieldNames;

	public QuoteConditonInfo(String qs_preFilter, List<String> fieldNames) {
		this.qs_preFilter = qs_preFilter;
		this.fieldNames = fieldNames;
	}

	public String getQs_preFilter() {
		return qs_preFilter;
	}

	public List<String> getFieldNames() {
		return fieldNames;
	}
}
