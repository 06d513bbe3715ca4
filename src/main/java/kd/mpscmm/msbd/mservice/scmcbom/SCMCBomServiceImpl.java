/*
 * Exposes BOM expansion as a service whose results are fastjson strings built from
 * SCMCBomExpandData. Each method first checks its required inputs and, if one is missing, returns
 * a serialized failure object with a localized message instead of throwing. Otherwise it delegates
 * to SCMCBomHelper. The single-BOM methods also turn a KDBizException into that same failure
 * shape. expandKitBOM returns a JSON array on success, but a single failure object when its ID
 * list is null or empty.
 */
package kd.mpscmm.msbd.mservice.scmcbom;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.business.helper.SCMCBomHelper;
import kd.mpscmm.msbd.common.pojo.SCMCBomExpandData;
import kd.mpscmm.msbd.mservice.api.scmcbom.SCMCBomService;

public class SCMCBomServiceImpl implements SCMCBomService {

	@Override
	public String expandSCMCBOM(Long bomId, String entityName, Map<String, Object> parameters) {
		
		if(bomId == null) {
			SCMCBomExpandData result = new SCMCBomExpandData();  
			result.setResultStatusFail();
			result.setResultMsg(ResManager.loadKDString("BomId不能为空，请确认参数信息。",
                    "SCMCBomServiceImpl_0", "mpscmm-msbd-mservice", new Object[0]));
			return JSON.toJSONString(result);
		}
		
		// An empty entity name is rejected the same way as a null one, using its own message key.
		if(entityName == null || StringUtils.isEmpty(entityName)) {
			SCMCBomExpandData result = new SCMCBomExpandData();  
			result.setResultStatusFail();
			result.setResultMsg(ResManager.loadKDString("实体名称不能为空，请确认。",
                    "SCMCBomServiceImpl_1", "mpscmm-msbd-mservice", new Object[0]));
			return JSON.toJSONString(result);
		}
		
		try {
			SCMCBomExpandData scmcBomExpandData = SCMCBomHelper.expandSCMCBOM(bomId, entityName, parameters);
			return JSON.toJSONString(scmcBomExpandData);
		} catch (KDBizException e) {
			SCMCBomExpandData result = new SCMCBomExpandData();  
			result.setResultStatusFail();
			result.setResultMsg(e.getMessage());
			return JSON.toJSONString(result);
		}
	}

	@Override
	public String expandOneKitBOM(Long bomId, Map<String, Object> parameters) {
		
		if(bomId == null) {
			SCMCBomExpandData result = new SCMCBomExpandData();  
			result.setResultStatusFail();
			result.setResultMsg(ResManager.loadKDString("BomId不能为空，请确认参数信息。",
                    "SCMCBomServiceImpl_0", "mpscmm-msbd-mservice", new Object[0]));
			return JSON.toJSONString(result);
		}
		
		try {
			SCMCBomExpandData scmcBomExpandData = SCMCBomHelper.expandOneKitBOM(bomId, parameters);
			
			return JSON.toJSONString(scmcBomExpandData);
			
		} catch (KDBizException e) {
			// This is the same conversion as in expandSCMCBOM, so both single-BOM methods report
			// errors in one format.
			SCMCBomExpandData result = new SCMCBomExpandData();  
			result.setResultStatusFail();
			result.setResultMsg(e.getMessage());
			return JSON.toJSONString(result);
		}
		
	}

	@Override
	public String expandKitBOM(List<Long> bomIdList, Map<String, Object> parameters) {
		
		// Null and empty lists are both rejected with the same BomId message key that the
		// single-ID methods use.
		if(bomIdList == null || bomIdList.isEmpty()) {
			SCMCBomExpandData result = new SCMCBomExpandData();  
			result.setResultStatusFail();
			result.setResultMsg(ResManager.loadKDString("BomId不能为空，请确认参数信息。",
                    "SCMCBomServiceImpl_0", "mpscmm-msbd-mservice", new Object[0]));
			return JSON.toJSONString(result);
		}
		
		// There is no catch here, so a KDBizException from the helper reaches the caller instead
		// of becoming a failure object.
		List<SCMCBomExpandData> scmcBomExpandDataList = SCMCBomHelper.expandKitBOM(bomIdList, parameters);
		
		return JSON.toJSONString(scmcBomExpandDataList);
	}

}
