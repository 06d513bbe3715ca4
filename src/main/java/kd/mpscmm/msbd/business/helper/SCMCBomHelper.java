/*
 * Expands a bill of materials into a flat list of component rows, descending into any component
 * that itself heads a BOM in the same table. expandSCMCBOM loads the root BOM by id. The recursive
 * expand then walks the component rows depth-first, scaling quantities down the chain and
 * appending one entry per component to the result. A set of the materials on the current path is
 * shared through the recursion so that cyclic nesting is rejected. expandKitBOM runs this for
 * several kit BOMs and turns each business exception into a failed result instead of stopping.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.common.pojo.SCMCBomExpandData;

/**
 * BOM展开：逐层展开组件，组件自身有BOM时展开到下一层
 */
public class SCMCBomHelper {

	private static final String KITBOM = "msbd_kitbom";

	/**
	 * 展开BOM，parameters.qty 为父项数量（默认1）
	 */
	public static SCMCBomExpandData expandSCMCBOM(Long bomId, String entityName, Map<String, Object> parameters) {
		// The entity's table alias is used directly as the table name in every queryBom call.
		String table = EntityMetadataCache.getDataEntityType(entityName).getAlias();
		List<Map<String, Object>> bomRows = queryBom(table, "id", bomId);
		if (bomRows.isEmpty()) {
			throw new KDBizException(String.format(ResManager.loadKDString("BOM %s 不存在。", "SCMCBomHelper_0",
					"mpscmm-msbd-business", new Object[0]), bomId));
		}
		// A null parameter map or a missing qty falls back to 1. Any other value is parsed from
		// its string form, so a non-numeric value throws NumberFormatException.
		Object qty = parameters == null ? null : parameters.get("qty");
		SCMCBomExpandData data = new SCMCBomExpandData();
		data.setBomId(bomId);
		// Seeds the ancestor set with the root BOM's own material, so a component equal to the
		// root is reported as a cycle.
		Set<Object> parents = new HashSet<>();
		parents.add(bomRows.get(0).get("material"));
		expand(table, bomRows, qty == null ? BigDecimal.ONE : new BigDecimal(qty.toString()), 1, parents,
				data.getEntries());
		data.setResultStatusSuccess();
		return data;
	}

	/**
	 * 展开一个套件BOM
	 */
	public static SCMCBomExpandData expandOneKitBOM(Long bomId, Map<String, Object> parameters) {
		return expandSCMCBOM(bomId, KITBOM, parameters);
	}

	/**
	 * 展开多个套件BOM，某个BOM展开失败时该BOM返回失败信息，其余照常展开
	 */
	public static List<SCMCBomExpandData> expandKitBOM(List<Long> bomIdList, Map<String, Object> parameters) {
		List<SCMCBomExpandData> result = new ArrayList<>(bomIdList.size());
		for (Long bomId : bomIdList) {
			try {
				result.add(expandOneKitBOM(bomId, parameters));
			} catch (KDBizException e) {
				SCMCBomExpandData fail = new SCMCBomExpandData();
				fail.setBomId(bomId);
				fail.setResultStatusFail();
				fail.setResultMsg(e.getMessage());
				result.add(fail);
			}
		}
		return result;
	}

	/**
	 * Depth-first: a component's sub-entries are appended right after it, before its next sibling.
	 * Example: header qty 4, entryqty 2 and parentQty 3 give 2 × 3 / 4 = 1.5. A zero header qty
	 * makes divide throw ArithmeticException, which is not a KDBizException.
	 */
	private static void expand(String table, List<Map<String, Object>> bomRows, BigDecimal parentQty, int level,
			Set<Object> parents, List<Map<String, Object>> entries) {
		for (Map<String, Object> bomRow : bomRows) {
			Object material = bomRow.get("entrymaterial");
			if (parents.contains(material)) {
				throw new KDBizException(String.format(ResManager.loadKDString("BOM %s 存在循环嵌套，物料 %s 是其上级。",
						"SCMCBomHelper_1", "mpscmm-msbd-business", new Object[0]), bomRow.get("number"), material));
			}
			BigDecimal qty = new BigDecimal(bomRow.get("entryqty").toString()).multiply(parentQty)
					.divide(new BigDecimal(bomRow.get("qty").toString()), MathContext.DECIMAL64);
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("level", level);
			entry.put("material", material);
			entry.put("qty", qty);
			entry.put("parentmaterial", bomRow.get("material"));
			entries.add(entry);
			List<Map<String, Object>> childRows = queryBom(table, "material", material);
			if (!childRows.isEmpty()) {
				parents.add(material);
				expand(table, childRows, qty, level + 1, parents, entries);
				// Removing the material after its subtree lets the same material appear again
				// under another branch; only a repeat along one path counts as a cycle.
				parents.remove(material);
			}
		}
	}

	/**
	 * 一个BOM的组件行：按BOM ID，或按父项物料取ID最小的BOM
	 */
	private static List<Map<String, Object>> queryBom(String table, String field, Object value) {
		// With field id, the subquery returns that id itself; with field material, it picks the
		// smallest-id BOM of that parent material. Each row carries the header columns next to one
		// component, ordered by entryid, and no BOM gives an empty list.
		String sql = "SELECT id, number, material, qty, entrymaterial, entryqty FROM " + table
				+ " WHERE id = (SELECT MIN(id) FROM " + table + " WHERE " + field + " = ?) ORDER BY entryid";
		return DB.query(DBRoute.of("scm"), sql, new Object[] { value }, resultSet -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			while (resultSet.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (String column : new String[] { "id", "number", "material", "qty", "entrymaterial", "entryqty" }) {
					row.put(column, resultSet.getObject(column));
				}
				rows.add(row);
			}
			return rows;
		});
	}
}
