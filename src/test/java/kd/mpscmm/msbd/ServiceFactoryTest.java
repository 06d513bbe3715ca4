/*
 * Checks ServiceFactory's name-to-class mapping for every service the other tests use. It also
 * checks that repeated lookups return one shared instance and that an unknown name fails with a
 * message.
 */
package kd.mpscmm.msbd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import kd.mpscmm.msbd.servicehelper.ServiceFactory;

public class ServiceFactoryTest {

	@Test
	public void servicesAreSharedInstancesOfTheirClassesAndUnknownNamesFail() {
		String[][] services = { { "QuoteService", "price.QuoteServiceImpl" },
				{ "msbdQuotaService", "quotamodel.QuotaServiceImpl" }, { "SCMCBOMService", "scmcbom.SCMCBomServiceImpl" },
				{ "PriceModelUpgradeService", "price.update.PriceModelUpgradeServiceImpl" },
				{ "PricePermUpgradeService", "price.update.PricePermUpgradeServiceImpl" },
				{ "PriceCtlStrategyUpgradeService", "price.update.PriceCtlStrategyUpgradeServiceImpl" } };
		for (String[] service : services) {
			Object instance = ServiceFactory.getService(service[0]);
			// Class names here are relative to kd.mpscmm.msbd.mservice.
			assertEquals("kd.mpscmm.msbd.mservice." + service[1], instance.getClass().getName());
			assertSame(instance, ServiceFactory.getService(service[0]));
		}
		try {
			ServiceFactory.getService("NoSuchService");
			// Reached only if no exception was thrown; AssertionError is not a RuntimeException,
			// so the catch below does not swallow it.
			throw new AssertionError("no exception");
		} catch (RuntimeException e) {
			assertEquals("NoSuchService对应的服务实现未找到", e.getMessage());
		}
	}
}
