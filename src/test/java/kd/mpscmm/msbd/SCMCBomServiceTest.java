/*
 * Checks kit BOM expansion through SCMCBOMService: quantity scaling over two levels and
 * depth-first order. It also covers failures on a loop or an unknown BOM, and batch expansion that
 * returns one result per id.
 */
package kd.mpscmm.msbd;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.mpscmm.msbd.mservice.api.scmcbom.SCMCBomService;
import kd.mpscmm.msbd.servicehelper.ServiceFactory;

public class SCMCBomServiceTest {
	private final SCMCBomService service = (SCMCBomService) ServiceFactory.getService("SCMCBOMService");

	/**
	 * Kit 1 makes 2 of material 10 from 3 of 20 and 1 of 30; kit 2 makes 1 of 20 from 4 of 40;
	 * kit 3 (material 50) holds 60, whose kit 4 holds 50 again.
	 */
	@Before
	public void setUp() {
		TestDB.reset("INSERT INTO t_msbd_kitbom VALUES (1, 'K1', 10, 2, 1, 20, 3), (1, 'K1', 10, 2, 2, 30, 1),"
				+ " (2, 'K2', 20, 1, 3, 40, 4), (3, 'K3', 50, 1, 4, 60, 1), (4, 'K4', 60, 1, 5, 50, 1)");
	}

	private static Map<String, Object> qty(Object qty) {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("qty", qty);
		return parameters;
	}

	@Test
	public void expandOneKitBOMComputesQuantitiesThroughTwoLevels() {
		// Asking for 4 of material 10, which kit 1 makes 2 at a time, doubles each line: 3×2 = 6
		// of 20 and 1×2 = 2 of 30. Material 20 is itself kit 2, so 6×4 = 24 of 40 follows at level
		// 2, ahead of 30.
		assertEquals("{\"bomId\":1,\"entries\":[{\"level\":1,\"material\":20,\"qty\":6,\"parentmaterial\":10},"
				+ "{\"level\":2,\"material\":40,\"qty\":24,\"parentmaterial\":20},"
				+ "{\"level\":1,\"material\":30,\"qty\":2,\"parentmaterial\":10}],\"resultStatus\":\"success\"}",
				service.expandOneKitBOM(1L, qty(4)));
	}

	@Test
	public void expandSCMCBOMStopsAtALoopAndAnUnknownBOM() {
		// Null parameters still expand successfully.
		assertEquals("success", JSON.parseObject(service.expandSCMCBOM(2L, "msbd_kitbom", null)).getString("resultStatus"));
		JSONObject loop = JSON.parseObject(service.expandSCMCBOM(3L, "msbd_kitbom", qty(1)));
		assertEquals("fail", loop.getString("resultStatus"));
		// Expansion fails when kit 4 leads back to material 50, its own ancestor.
		assertEquals("BOM K4 存在循环嵌套，物料 50 是其上级。", loop.getString("resultMsg"));
		assertEquals("BOM 9 不存在。", JSON.parseObject(service.expandSCMCBOM(9L, "msbd_kitbom", qty(1))).getString("resultMsg"));
		// A name made only of spaces counts as empty.
		assertEquals("实体名称不能为空，请确认。", JSON.parseObject(service.expandSCMCBOM(1L, " ", qty(1))).getString("resultMsg"));
	}

	@Test
	public void expandKitBOMGivesAFailEntryForAnUnknownID() {
		// Results come in request order, one per id, with the unknown 9 in the middle.
		JSONArray list = JSON.parseArray(service.expandKitBOM(Arrays.asList(2L, 9L, 1L), qty(1)));
		assertEquals(3, list.size());
		assertEquals("success fail success", list.getJSONObject(0).getString("resultStatus") + " "
				+ list.getJSONObject(1).getString("resultStatus") + " " + list.getJSONObject(2).getString("resultStatus"));
		assertEquals(9L, list.getJSONObject(1).getLongValue("bomId"));
		// An empty id list gives a single failure object, not an array.
		assertEquals("BomId不能为空，请确认参数信息。", JSON.parseObject(service.expandKitBOM(Arrays.asList(), qty(1))).getString("resultMsg"));
	}
}
