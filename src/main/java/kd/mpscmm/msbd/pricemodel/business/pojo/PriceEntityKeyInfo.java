/*
 * Records whether prices land on the header or on an entry, and which columns identify a row.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 取价公共变量：取价结果所在分录（单头为空）与行的唯一值字段
 */
public class PriceEntityKeyInfo {

	private final String entryName;

	private final List<String> leftIDFields;

	public PriceEntityKeyInfo(String entryName) {
		this.entryName = entryName;
		// The last field is the row key: "id" for the header and "entryid" for an entry. entryName
		// must be non-null, because isEmpty is called on it.
		this.leftIDFields = entryName.isEmpty() ? Collections.singletonList("id") : Arrays.asList("id", "entryid");
	}

	public String getEntryName() {
		return entryName;
	}

	public int getEntryCount() {
		return entryName.isEmpty() ? 0 : 1;
	}

	public List<String> getLEFTIDFIELDS() {
		return leftIDFields;
	}
}
