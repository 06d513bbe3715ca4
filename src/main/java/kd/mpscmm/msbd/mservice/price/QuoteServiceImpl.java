/*
 * Prices bill rows for one or more organizations: for each organization it loads the quote
 * strategies, builds a dataset of rows to price, tags each row with the one strategy whose
 * pre-filter it matches, and runs the advanced quote engine per strategy. Prices from all
 * strategies of an organization are merged into one map under that organization's ID. A failure
 * for one organization is caught and turned into a map holding "msg" and "success" = false, and it
 * is logged through an exception log proxy, so other organizations still get results. The key
 * query only collects, per organization, the header and entry keys its strategies need, then
 * checks that all organizations agree on entry layout. The ID-based entry point reuses the
 * map-based path by flagging customerParam so that rows are loaded by bill ID.
 */
package kd.mpscmm.msbd.mservice.price;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.mservice.api.price.QuoteService;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteConditonInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.service.quote.QuoteAdvanceEngine;
import kd.mpscmm.msbd.pricemodel.business.service.quote.QuoteEngine;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteExpLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteStrategeLogProxy;

/**
 * Holds no per-call state apart from the static logger; each public method builds its own result
 * map.
 */
public class QuoteServiceImpl implements QuoteService {
	private static final Log log = LogFactory.getLog(QuoteServiceImpl.class);

	/**
	 * Returns, per distinct organization ID, either the header and entry keys its strategies need
	 * or an error map from setFailResult.
	 */
	@Override
	public Map<Long, Map<String, ?>> queryMapKeyIgnoreExp(Long[] orgIDs, String entityType,
			Map<String, Object> customerParam) {
		Map<Long, Map<String, ?>> allKey = new HashMap<>();
		log.info("自动取价开始 ");
		// The deduplicated array comes from a HashSet, so each organization is processed once, but
		// results do not follow the input order.
		Long[] dupOrgIDs = dealDuplicate(orgIDs);
		List<PriceEntityKeyInfo> quoteKeyInfos = new ArrayList<>(dupOrgIDs.length);
		for (Long orgID : dupOrgIDs) {
			// The exception log proxy is closed once per organization, after any error has been
			// recorded on it.
			try (QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, orgID, entityType)) {
				try {
					// 1.根据传入的组织ID，查询取价方案
					QuoteStrategeColl quoteStrategeColl = QuoteHelper.fetchQuoteSchemeFromST(orgID, entityType,
							customerParam);
					// 2.取价公共变量处理
					PriceEntityKeyInfo qccInfo = QuoteHelper.getQuoteCommonConst(entityType, quoteStrategeColl);
					// Only organizations that succeed add key info, so the cross-organization
					// check below compares just those.
					quoteKeyInfos.add(qccInfo);
					Map<String, ?> allProperties = QuoteHelper.getHeaderAndEntryKeysWithFlag(quoteStrategeColl, qccInfo);
					allKey.put(orgID, allProperties);
				} catch (KDBizException e) {
					Map<String, Object> quoteResult = genExceptionResult(e);
					recordExpLog(expLogProxy, quoteResult);
					allKey.put(orgID, quoteResult);
				} catch (Exception e) {
					Map<String, Object> quoteResult = genExceptionResult(new KDBizException(e.getMessage()));
					recordExpLog(expLogProxy, quoteResult);
					allKey.put(orgID, quoteResult);
				}
			}
		}
		try {
			crossOrgValidate(quoteKeyInfos);
		} catch (KDBizException e) {
			// When the cross-organization check fails, every organization, including those that
			// succeeded or already failed alone, gets the same error and its earlier entry is
			// replaced.
			for (Long orgID : dupOrgIDs) {
				try (QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, orgID, entityType)) {
					Map<String, Object> quoteResult = genExceptionResult(e);
					recordExpLog(expLogProxy, quoteResult);
					allKey.put(orgID, quoteResult);
				}
			}
		}
		return allKey;
	}

	/**
	 * Maps each organization ID to the property maps of its rows; in ID mode the rows are loaded
	 * by bill ID instead, and the list is used only for its size.
	 */
	@Override
	public Map<Long, Map<String, ?>> quoteByMapIgnoreExpWithParam(Map<Long, List<Map<String, Object>>> propertiesMap,
			String entityType, Map<String, Object> customerParam) {
		Map<Long, Map<String, ?>> allPriceMap = new HashMap<>();
		MainEntityType headType = EntityMetadataCache.getDataEntityType(entityType);
		propertiesMap.forEach((orgID, lists) -> {
			// 创建记录失败日志的对象
			try (QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, orgID, entityType)) {
				try {
					// 1.根据传入的组织ID，查询取价方案
					QuoteStrategeColl quoteStrategeColl = QuoteHelper.fetchQuoteSchemeFromST(orgID, entityType,
							customerParam);
					// 2.取价公共变量处理
					PriceEntityKeyInfo qccInfo = QuoteHelper.getQuoteCommonConst(entityType, quoteStrategeColl);
					DataSet quoteOriginDataSet = null;
					// ID mode needs both filter_model "id" and a non-null id_condition map of
					// organization ID to bill IDs, as set by quoteByIDsIgnoreExpWithParam.
					if (customerParam != null && "id".equals(customerParam.get("filter_model"))
							&& customerParam.get("id_condition") != null) {
						@SuppressWarnings("unchecked")
						Map<Long, List<Long>> idsMap = (Map<Long, List<Long>>) customerParam.get("id_condition");
						List<Long> billIDs = idsMap.get(orgID);
						quoteOriginDataSet = QuoteHelper.buildQuoteDataSetByIDs(
								billIDs.toArray(new Long[billIDs.size()]), entityType, quoteStrategeColl, qccInfo);
					} else {
						// 3.构造用于取价所有单据数据的数据集
						quoteOriginDataSet = QuoteHelper.buildQuoteDataSetByMap(lists, entityType, quoteStrategeColl,
								qccInfo);
					}
					// 4.构造用于取价单据数据去匹配取价方案的数据集
					DataSet quoteTotalDataSet = prepareQuoteRows(entityType, headType, orgID, quoteStrategeColl,
							qccInfo, quoteOriginDataSet);
					// 5.构造每个取价方案取价过程数据集并取价
					Map<String, Object> priceAllMap = new HashMap<>();
					List<DynamicObject> allStrateges = quoteStrategeColl.getQuoteStrateges();
					// Each strategy prices only the rows tagged with its own strategeid. For
					// strategies 101, 102 and 103, the first two filter copies with
					// "strategeid=101" and "strategeid=102", and 103 filters the total dataset
					// itself, so the original stays available until the last strategy.
					for (int k = 0; k < allStrateges.size(); k++) {
						DynamicObject quoteStratege = allStrateges.get(k);
						String strategePK = String.valueOf(quoteStratege.getPkValue());
						StringBuilder filterStr = new StringBuilder("strategeid=");
						filterStr.append(strategePK);
						DataSet schemeOriginDataSet;
						if (k != quoteStrategeColl.getQuoteStrateges().size() - 1) {
							// 非最后一个取价策略时，复制totalDS后过滤
							schemeOriginDataSet = quoteTotalDataSet.copy().filter(filterStr.toString());
						} else {
							schemeOriginDataSet = quoteTotalDataSet.filter(filterStr.toString());
						}
						QuoteParam param = new QuoteParam(schemeOriginDataSet, orgID, qccInfo, entityType);
						if (customerParam != null) {
							// The caller's parameters are copied into the engine's other
							// parameters for each strategy.
							param.getOtherParam().putAll(customerParam);
						}
						boolean isOpenLog = quoteStratege.getBoolean("isopenlog");
						// More than 50000 input rows turns detail logging off whatever the
						// strategy's isopenlog flag says; in ID mode the list is empty, so this
						// limit never applies.
						if (lists.size() > 50000) {
							isOpenLog = false;
						}
						try (QuoteLogProxy logProxy = new QuoteLogProxy(isOpenLog, orgID, entityType, qccInfo,
								quoteStrategeColl, quoteStratege)) {
							// Only the string "1" under "auto" marks the log as automatic.
							if (customerParam != null && customerParam.get("auto") != null
									&& "1".equals(customerParam.get("auto"))) {
								logProxy.setAuto(true);
							}
							try {
								// 通过高级取价引擎取价
								QuoteEngine engine = new QuoteAdvanceEngine(logProxy);
								Map<String, Object> priceMap = engine.startQuote(quoteStrategeColl, quoteStratege, param);
								priceAllMap.putAll(priceMap); // 将每个取价方案取价后的价格Map放入总的Map中
								// The same accumulating map is stored after each strategy; a key
								// priced by a later strategy overwrites the earlier value.
								allPriceMap.put(orgID, priceAllMap);
							} catch (KDBizException e) {
								// The strategy log is marked cancelled before rethrowing; the
								// outer catch then replaces any partial prices for this
								// organization with an error map.
								logProxy.setCancle(true);
								throw e;
							} catch (Exception e) {
								logProxy.setCancle(true);
								throw e;
							}
						}
					}
				} catch (KDBizException e) {
					Map<String, Object> quoteResult = genExceptionResult(e);
					recordExpLog(expLogProxy, quoteResult);
					allPriceMap.put(orgID, quoteResult);
				} catch (Exception e) {
					Map<String, Object> quoteResult = genExceptionResult(new KDBizException(e.getMessage()));
					recordExpLog(expLogProxy, quoteResult);
					allPriceMap.put(orgID, quoteResult);
				}
			}
		});
		return allPriceMap;
	}

	/**
	 * Writes id_condition and filter_model into the caller's customerParam, so it must be non-null
	 * and mutable; a failure here is thrown before any organization is processed.
	 */
	@Override
	public Map<Long, Map<String, ?>> quoteByIDsIgnoreExpWithParam(Map<Long, List<Long>> idsMap, String entityType,
			Map<String, Object> customerParam) {
		Map<Long, List<Map<String, Object>>> propertiesMap = new HashMap<>();
		// 为每个组织放入空的属性列表，仅为统一入口，单据数据按ID加载
		idsMap.forEach((orgID, lists) -> {
			List<Map<String, Object>> listMap = new ArrayList<>();
			propertiesMap.put(orgID, listMap);
		});
		customerParam.put("id_condition", idsMap);
		customerParam.put("filter_model", "id");
		return quoteByMapIgnoreExpWithParam(propertiesMap, entityType, customerParam);
	}

	private Map<String, Object> genExceptionResult(KDBizException e) {
		return setFailResult(e);
	}

	/**
	 * 重复组织去除
	 * 
	 * @param orgIDs
	 * @return
	 */
	private Long[] dealDuplicate(Long[] orgIDs) {
		// The zero-length array only tells toArray the element type; a correctly sized array is
		// allocated.
		Long[] dupOrgIDs = new Long[0];
		HashSet<Long> orgSets = new HashSet<>();
		for (int i = 0; i < orgIDs.length; i++) {
			orgSets.add(orgIDs[i]);
		}
		dupOrgIDs = orgSets.toArray(dupOrgIDs);
		return dupOrgIDs;
	}

	/**
	 * 记录异常日志
	 * 
	 * @param expLogProxy
	 * @param expResult
	 */
	private void recordExpLog(QuoteExpLogProxy expLogProxy, Map<String, Object> expResult) {
		// A missing message becomes an empty string, and the cancel flag is cleared, the opposite
		// of what the strategy log proxy gets on failure.
		expLogProxy.setLogResult(expResult.get("msg") != null ? expResult.get("msg").toString() : "");
		expLogProxy.setCancle(false);
	}

	/**
	 * 业务异常返回
	 * 
	 * @param e
	 * @return
	 */
	private Map<String, Object> setFailResult(KDBizException e) {
		// Formats the exception message into the "取价异常信息 %s" template, removing the "取价失败" marker
		// text if present; with the default texts, "取价失败：取价组织未维护取价策略。" becomes "取价异常信息
		// ：取价组织未维护取价策略。". replaceAll treats the marker as a regular expression.
		Map<String, Object> result = new HashMap<>();
		String msg = ResManager.loadKDString("取价异常信息 %s", "QuoteServiceImpl_0", "scmc-plat-mservice",
				new Object[0]);
		if (StringUtils.isNotEmpty(e.getMessage())) {
			String markMsg = ResManager.loadKDString("取价失败", "QuoteServiceImpl_1", "scmc-plat-mservice",
					new Object[0]);
			if (!e.getMessage().contains(markMsg)) {
				result.put("msg", String.format(msg, e.getMessage()));
			} else {
				result.put("msg", String.format(msg, e.getMessage().replaceAll(markMsg, "")));
			}
		} else {
			// With no message, the exception's class name is reported instead.
			result.put("msg", String.format(msg, e.getClass().getName()));
		}
		result.put("success", Boolean.FALSE);
		return result;
	}

	/**
	 * 构造符合取价范围的行
	 * 
	 * @param entityType
	 * @param headType
	 * @param orgID
	 * @param quoteStrategeColl
	 * @param qccInfo
	 * @param quoteOriginDataSet
	 * @return
	 */
	private DataSet prepareQuoteRows(String entityType, MainEntityType headType, Long orgID,
			QuoteStrategeColl quoteStrategeColl, PriceEntityKeyInfo qccInfo, DataSet quoteOriginDataSet) {
		// Returns the origin rows with a strategeid column, keeping only rows matched by exactly
		// one strategy; rows matched by several strategies or by none go to the strategy log proxy
		// instead of being priced.
		DataSet quoteTotalDataSet;
		if (quoteOriginDataSet != null) {
			// The copy is kept for the left join below that finds rows no strategy matched.
			DataSet quoteOriginDataSetCopy = quoteOriginDataSet.copy();
			quoteTotalDataSet = null;
			boolean isOpenLog = true;
			// 筛选符合每个取价方案取价范围的行
			List<DynamicObject> allStrateges = quoteStrategeColl.getQuoteStrateges();
			for (int i = 0; i < allStrateges.size(); i++) {
				DynamicObject quoteStratege = allStrateges.get(i);
				// Strategy-matching logs are opened only if every strategy has isopenlog set.
				isOpenLog = isOpenLog && quoteStratege.getBoolean("isopenlog");
				DataSet quoteDataSet = null;
				@SuppressWarnings("unchecked")
				List<QuoteConditonInfo> conditions = (List<QuoteConditonInfo>) quoteStrategeColl.getMapping()
						.get(quoteStratege.getPkValue());
				for (int j = 0; j < conditions.size(); j++) {
					String conditonStr = PriceHelper.dataTypeAdapte(conditions.get(j).getQs_preFilter(), headType);
					if (quoteDataSet == null) {
						quoteDataSet = quoteOriginDataSet.filter(conditonStr);
					} else {
						quoteDataSet = quoteDataSet.union(quoteOriginDataSet.filter(conditonStr));
					}
				}
				if (quoteDataSet != null) {
					// Tags every row with the strategy's primary key as a constant strategeid
					// column.
					quoteDataSet = quoteDataSet.addField(String.valueOf(quoteStratege.getPkValue()), "strategeid");
				}
				if (quoteTotalDataSet == null) {
					quoteTotalDataSet = quoteDataSet;
				} else {
					quoteTotalDataSet = quoteTotalDataSet.union(quoteDataSet);
				}
			}
			// Null only when no strategy produced a dataset, so both datasets are closed before
			// throwing.
			if (quoteTotalDataSet == null) {
				try {
					if (quoteOriginDataSetCopy != null) {
						quoteOriginDataSetCopy.close();
					}
					if (quoteOriginDataSet != null) {
						quoteOriginDataSet.close();
					}
				} catch (Throwable ignored) {
				}
				String message = ResManager.loadKDString("取价失败：取价组织未维护取价策略。", "QuoteHelper_3", "scmc-plat-business",
						new Object[0]);
				throw new KDBizException(message);
			}
			// 数据集中匹配的策略去重
			quoteTotalDataSet = quoteTotalDataSet.distinct();
			// 按唯一值字段分组，统计每行匹配到的取价方案数量
			List<String> props = qccInfo.getLEFTIDFIELDS();
			// Groups by the row identity fields and counts strategies per row: a row matched by
			// 101 and 102 counts 2 and is logged as multi-matched; one matched only by 101 counts
			// 1 and is kept.
			GroupbyDataSet groupby = quoteTotalDataSet.copy().groupBy(props.toArray(new String[props.size()]));
			DataSet resultG = groupby.count().finish();
			// 只有一个方案匹配到的行
			DataSet singleValueSet = resultG.copy().where("count = 1 ").select(props.toArray(new String[props.size()]));
			try (QuoteStrategeLogProxy strategeLogProxy = new QuoteStrategeLogProxy(isOpenLog, orgID, entityType,
					qccInfo)) {
				// 对于同时满足多个取价方案范围的行，记录日志
				DataSet multiValueSet = resultG.copy().where("count > 1 ").select(props.toArray(new String[props.size()]));
				strategeLogProxy.setMultiStrategeDataSet(multiValueSet);
				String filterStrN = "strategeid is null";
				// 左关联策略数据集，取出没有匹配到取价方案的单据行
				JoinHint hintN = new JoinHint();
				hintN.setNullAsZero(true);
				// Left-joining the untouched copy to the tagged rows on the identity fields leaves
				// strategeid null for rows that matched no strategy.
				JoinDataSet resultSetN = quoteOriginDataSetCopy.join(quoteTotalDataSet.copy(), JoinType.LEFT)
						.hint(hintN);
				for (String key : props) {
					resultSetN = resultSetN.on(key, key);
				}
				String[] fieldsN = new String[props.size()];
				for (int u = 0; u < props.size(); u++) {
					fieldsN[u] = props.get(u);
				}
				DataSet quoteResultNull = resultSetN.select(fieldsN, new String[] { "strategeid" }).finish()
						.where(filterStrN);
				strategeLogProxy.setMissedStrategeDataSet(quoteResultNull);
			} catch (KDBizException e) {
				throw e;
			} catch (Exception e) {
				throw e;
			} finally {
				// Only the grouped result is closed here; the datasets taken from it by copy are
				// handed to the proxy or used below.
				try {
					if (resultG != null) {
						resultG.close();
					}
				} catch (Throwable ignored) {
				}
			}
			// 原有DS的每行按照唯一值字段，取出原策略筛选，仅允许一行。
			JoinHint hint = new JoinHint();
			hint.setNullAsZero(true);
			// The inner join with single-match identities drops multi-matched rows; only the left
			// fields are selected, so the output keeps the tagged schema.
			JoinDataSet resultSet = quoteTotalDataSet.join(singleValueSet, JoinType.INNER).hint(hint);
			for (String key : props) {
				resultSet = resultSet.on(key, key);
			}
			Field[] quoteFields = quoteTotalDataSet.getRowMeta().getFields();
			String[] fields = new String[quoteFields.length];
			for (int s = 0; s < quoteFields.length; s++) {
				fields[s] = quoteFields[s].getName();
			}
			quoteTotalDataSet = resultSet.select(fields, new String[] {}).finish();
		} else {
			// A null origin dataset fails with a generic message.
			String message = ResManager.loadKDString("取价失败。", "QuoteServiceImpl_1", "scmc-plat-mservice",
					new Object[0]);
			throw new KDBizException(message);
		}
		return quoteTotalDataSet;
	}

	/**
	 * 跨组织取价参数校验
	 * @param qccs
	 */
	private void crossOrgValidate(List<PriceEntityKeyInfo> qccs) {
		Set<String> entryNames = new HashSet<>();
		Set<Integer> entryCounts = new HashSet<>();
		qccs.forEach(qccInfo -> {
			entryNames.add(qccInfo.getEntryName());
			entryCounts.add(qccInfo.getEntryCount());
		});
		if (entryCounts.size() > 1) {
			String message = ResManager.loadKDString("取价失败：不支持单头和分录同时取价以及多分录同时取价。", "QuoteHelper_7",
					"scmc-plat-business", new Object[0]);
			throw new KDBizException(message);
		}
		if (entryNames.size() > 1) {
			String message = ResManager.loadKDString("取价失败：同一单据取价方案在不同组织下配置了不同的取价分录，目前不支持多分录取价。",
					"QuoteHelper_8", "scmc-plat-business", new Object[0]);
			throw new KDBizException(message);
		}
	}
}
