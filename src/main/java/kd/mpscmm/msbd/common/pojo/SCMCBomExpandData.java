/*
 * Result holder for a BOM expansion: a status, a message, a BOM id and a live entry list that
 * SCMCBomHelper fills through getEntries.
 */
package kd.mpscmm.msbd.common.pojo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * BOM展开结果：状态、信息、BOM ID 与展开行（level, material, qty, parentmaterial）
 */
public class SCMCBomExpandData {

	/**
	 * Null until one of the two status setters is called, then "success" or "fail".
	 */
	private String resultStatus;

	private String resultMsg;

	private Long bomId;

	private List<Map<String, Object>> entries = new ArrayList<>();

	public String getResultStatus() {
		return resultStatus;
	}

	public void setResultStatusSuccess() {
		this.resultStatus = "success";
	}

	public void setResultStatusFail() {
		this.resultStatus = "fail";
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}

	public Long getBomId() {
		return bomId;
	}

	public void setBomId(Long bomId) {
		this.bomId = bomId;
	}

	/**
	 * Returns the list itself, so callers append to it in place.
	 */
	public List<Map<String, Object>> getEntries() {
		return entries;
	}
}
