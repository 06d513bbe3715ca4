/*
 * Service contract with the same three BOM expansion operations as SCMCBomHelper's public methods,
 * each returning a String.
 */
package kd.mpscmm.msbd.mservice.api.scmcbom;

import java.util.List;
import java.util.Map;

/**
 * BOM展开服务
 */
public interface SCMCBomService {

	String expandSCMCBOM(Long bomId, String entityName, Map<String, Object> parameters);

	String expandOneKitBOM(Long bomId, Map<String, Object> parameters);

	String expandKitBOM(List<Long> bomIdList, Map<String, Object> parameters);
}
