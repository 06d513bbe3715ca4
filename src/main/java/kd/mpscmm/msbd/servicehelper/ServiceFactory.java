/*
 * Resolves service implementations by name. A static table maps each service name to a fully
 * qualified implementation class name, and a lookup returns the instance that TypesContainer holds
 * or registers for that class. The table is filled once when the class loads and is only read
 * afterwards. The typed overload uses the class's simple name as its key, so it finds only entries
 * whose key equals that simple name.
 */
package kd.mpscmm.msbd.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {
	/**
	 * Values are plain class-name strings, and nothing here checks that those classes exist until
	 * a lookup hands one to TypesContainer.
	 */
	private static Map<String, String> serviceMap = new HashMap<String, String>();
	static {
		serviceMap.put("DmfValidSchemeService", "kd.mpscmm.msbd.mservice.opvalidate.DmfVSchemeServiceImpl");
		serviceMap.put("CommonHelperService", "kd.mpscmm.msbd.mservice.common.CommonHelperService");
		serviceMap.put("DataUpgradeService", "kd.mpscmm.msbd.business.upgrade.DataUpgradeServiceImpl");
		serviceMap.put("ChangeModelMultiUpgradeService", "kd.mpscmm.msbd.changemodel.mservice.upgrade.ChangeModelMultiUpgradeServiceImpl");
		serviceMap.put("DataCtrlService", "kd.mpscmm.msbd.mservice.datacontrol.DataCtrlServiceImpl");
		serviceMap.put("AssignCfgService", "kd.mpscmm.msbd.mservice.common.AssignCfgService");
		serviceMap.put("PriceModelUpgradeService", "kd.mpscmm.msbd.mservice.price.update.PriceModelUpgradeServiceImpl");
		serviceMap.put("QuoteService", "kd.mpscmm.msbd.mservice.price.QuoteServiceImpl");
		serviceMap.put("PriceProcessService", "kd.mpscmm.msbd.mservice.price.PriceProcessServiceImpl");
		serviceMap.put("PricePermUpgradeService", "kd.mpscmm.msbd.mservice.price.update.PricePermUpgradeServiceImpl");
		serviceMap.put("PriceCtlStrategyUpgradeService", "kd.mpscmm.msbd.mservice.price.update.PriceCtlStrategyUpgradeServiceImpl");
		serviceMap.put("msbdQuotaService", "kd.mpscmm.msbd.mservice.quotamodel.QuotaServiceImpl");
		serviceMap.put("BillChangeService", "kd.mpscmm.msbd.mservice.changemodel.BillChangeServiceImpl");
		serviceMap.put("SCMCBOMService", "kd.mpscmm.msbd.mservice.scmcbom.SCMCBomServiceImpl");
	}

	/**
	 * 根据类型获取服务实例。
	 */
	public static <T> T getService(Class<T> clazz) {
		// The cast is unchecked. For example, getService(Foo.class) looks up the key "Foo", and if
		// the instance found is not a Foo, the ClassCastException appears at the caller's
		// assignment rather than here.
		return (T) getService(clazz.getSimpleName());
	}

	/**
	 * 根据简单类名获取服务实例。
	 */
	public static Object getService(String serviceName) {
		String className = serviceMap.get(serviceName);
		// An unknown name fails at once with a RuntimeException whose localized message has the
		// name substituted for %s.
		if (className == null) {
			throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到",
                "ServiceFactory_0", "mpscmm-msbd-servicehelper", new Object[0]), serviceName));
		}
		// The container returns the instance registered under this class name, creating and
		// registering one on first use.
		return TypesContainer.getOrRegisterSingletonInstance(className);
	}
}
