package kd.mpscmm.msbd.mservice.price.update;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 价格管理架构治理_升级权限数据 <code>PricePermUpgradeServiceImpl</code> .
 *
 */
public class PricePermUpgradeServiceImpl implements IUpgradeService {

	private static final Log logger = LogFactory.getLog(PricePermUpgradeServiceImpl.class);

	// 需要迁移的字段(自然人权限-权限包中授权数据)
	private static String[] USERPERMDETAILFIELDS = new String[] { "FID", "FSEQ", "FCONTROLMODE", "FPERMITEMID", "FSOURCE", "FBIZROLEID", "FUSERID", "FDIMTYPE", "FDIMID", "FISINCLUDESUB"};
	// 需要迁移的字段(角色权限)
	private static String[] ROLEPERMDETAILFIELDS = new String[] { "FID", "FSEQ", "FCONTROLMODE", "FPERMITEMID", "FINHERITMODE", "FROLEID"};

	// 需要迁移的字段(职能角色权限-权限项维度数据)
	private static String[] BIZROLEPERMDETAILFIELDS = new String[] { "FID", "FSEQ", "FPERMITEMID"};
	// 需要迁移的字段(职能角色权限-用户/业务单元维度数据)
	private static String[] DISFUNPERMDETAILFIELDS = new String[] { "FUSERID", "FORGID", "FPERMITEMID", "FFROM", "FSOURCE", "FBIZROLEID", "FDIMTYPE", "FISINCLUDESUBORG"};

	// 实体类型字段名称
	private static String FENTITYTYPEID = "FENTITYTYPEID";
	// 业务应用字段名称
	private static String FBIZAPPID = "FBIZAPPID";
	// 分录主键字段名称
	private static String FENTRYID = "FENTRYID";
	// 主键标识
	private static String FID = "FID";
	// 分隔符
	private static char SPLIT = ',';
	// 占位符
	private static char PARAM = '?';
	// 自然人权限
	private static String USERPERMDETAIL_TABLE = "T_PERM_USERPERMDETAIL";
	// 角色权限
	private static String ROLEPERMDETAIL_TABLE = "T_PERM_ROLEPERMDETIAL";
	// 职能角色权限（权限项维度）
	private static String BIZROLEPERMDETAIL_TABLE = "T_PERM_BIZROLEPERM";
	// 职能角色权限（按用户/按业务对象）
	private static String DISFUNPERMDETAIL_TABLE = "T_PERM_DISFUNPERM";

	// 迁移实体1.(取配置的权限中迁移实体_1的实体的用户,角色,职能权限到下方的配置的应用)
	private static String[] MOVEENTITY_1 = new String[] { "plat_quotefactor", "plat_quotelogview", "plat_priceadjustlog", "testperm"};
	// 迁移源应用ID1
	private static String SOURCEAPP_1 ="/I7NUYD188S1";
	// 迁移目标应用ID1
	private static String[] MOVEAPPS_1 =new String[] { "/JJVO8XV9MVB", "0TQ1U=8EFQKR", "/JJVQ13HQZAJ", "0TQ1AD/TH/J9"};

	// 迁移实体2.(取配置的权限中迁移实体_2的实体的用户,角色,职能权限到下方的配置的应用)
	private static String[] MOVEENTITY_2 = new String[] { "plat_quotescheme", "plat_quotestrategy"};
	// 迁移源应用ID2
	private static String SOURCEAPP_2 ="/I7NUYD188S1";
	// 迁移目标应用ID2
	private static String[] MOVEAPPS_2 =new String[] { "1UYTX8AD4TSG"};

	// 迁移实体3.(取配置的权限中迁移实体_3的实体的用户,角色,职能权限到下方的配置的应用)
	private static String[] MOVEENTITY_3 = new String[] { "bd_pricelisttype"};
	// 迁移源应用ID3
	private static String SOURCEAPP_3 ="15IWD0BF6M6/";
	// 迁移目标应用ID3
	private static String[] MOVEAPPS_3 =new String[] { "/JJVO8XV9MVB", "0TQ1U=8EFQKR", "/JJVQ13HQZAJ", "0TQ1AD/TH/J9"};

	// 迁移实体4.(取配置的权限中迁移实体_4的实体的用户,角色,职能权限到下方的配置的应用)
	private static String[] MOVEENTITY_4 = new String[] { "sm_salepriceadjust", "sm_basebatchadjustment", "sm_salepricelist", "sal_historicalpricerpt", "sal_historicalprice_new", "pms_pricecontrolscheme", "pms_pricecontrolstrategy", "pms_priceserviceregister"};
	// 迁移源应用ID4
	private static String SOURCEAPP_4 ="0TQ1AD/TH/J9";
	// 迁移目标应用ID4(sm)
	private static String[] MOVEAPPS_4 =new String[] { "/JJVQ13HQZAJ"};

	// 迁移实体5.(取配置的权限中迁移实体_5的实体的用户,角色,职能权限到下方的配置的应用)
	private static String[] MOVEENTITY_5 = new String[] { "pm_purpriceadjust", "pm_basebatchadjustment", "pm_purpricelist", "pur_historicalpricerpt", "pur_historicalprice_new", "pmp_pricecontrolscheme", "pmp_pricecontrolstrategy", "pmp_priceserviceregister"};
	// 迁移源应用ID5
	private static String SOURCEAPP_5 ="0TQ1U=8EFQKR";
	// 迁移目标应用ID5(pm)
	private static String[] MOVEAPPS_5 =new String[] { "/JJVO8XV9MVB"};

	/**
	 * 迁移实体2的报价方案、报价策略授予到pm、sm
	 */
	private static String[] MOVEAPPS_PM =new String[] { "/JJVO8XV9MVB", "0TQ1U=8EFQKR"};
	private static String[] MOVEAPPS_SM =new String[] { "/JJVQ13HQZAJ", "0TQ1AD/TH/J9"};

	/**
	 * 执行升级SQL前迁移价格相关实体的权限数据
	 */
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		logger.info("PricePermUpgradeServiceImpl:价格管理架构治理_升级权限数据");
		logger.info("pricePerm move start.");
		try {
			// 权限迁移
			// 取配置的权限中"迁移实体1"的实体的用户,角色,职能权限到"迁移目标应用ID1"
			movePermForEach(MOVEENTITY_1, SOURCEAPP_1, MOVEAPPS_1);
			// 取配置的权限中"迁移实体2"的实体的用户,角色,职能权限到"迁移目标应用ID2"
			movePermForEach(MOVEENTITY_2, SOURCEAPP_2, MOVEAPPS_2);
			// 取配置的权限中"迁移实体3"的实体的用户,角色,职能权限到"迁移目标应用ID3"
			movePermForEach(MOVEENTITY_3, SOURCEAPP_3, MOVEAPPS_3);
			// 取配置的权限中"迁移实体4"的实体的用户,角色,职能权限到"迁移目标应用ID4"
			movePermForEach(MOVEENTITY_4, SOURCEAPP_4, MOVEAPPS_4);
			// 取配置的权限中"迁移实体5"的实体的用户,角色,职能权限到"迁移目标应用ID5"
			movePermForEach(MOVEENTITY_5, SOURCEAPP_5, MOVEAPPS_5);
		} catch (Exception e) {
			// The exception is kept in the result instead of thrown, so the caller sees success
			// false with its message.
			logger.info("priceModel move occur exception.");
			result.setSuccess(false);
			result.setErrorInfo(e.getMessage());
		}
		logger.info("priceModel update success.");
		return result;
	}

	/**
	 * 授予权限
	 */
	private void movePermForEach(String[] moveEntitys, String sourceApp, String[] moveApps) {
		// 自然人权限
		for (String moveEntity : moveEntitys) {
			// An app is skipped for this entity as soon as it holds any row in this table. A rerun
			// therefore copies no more rows of this entity to apps already filled, checked table
			// by table.
			List<String> moveAppList = new ArrayList<String>(moveApps.length);
			for (String moveApp : moveApps) {
				if (!isExisted(USERPERMDETAIL_TABLE, moveEntity, moveApp)) {// 忽略存在的权限数据
					moveAppList.add(moveApp);
				}
			}
			if (moveAppList.size() > 0) {
				movePerm(USERPERMDETAIL_TABLE, USERPERMDETAILFIELDS, moveEntity, sourceApp, moveAppList, true, FENTRYID);
			}
		}
		// 角色权限
		for (String moveEntity : moveEntitys) {
			List<String> moveAppList = new ArrayList<String>(moveApps.length);
			for (String moveApp : moveApps) {
				if (!isExisted(ROLEPERMDETAIL_TABLE, moveEntity, moveApp)) {// 忽略存在的权限数据
					moveAppList.add(moveApp);
				}
			}
			if (moveAppList.size() > 0) {
				movePerm(ROLEPERMDETAIL_TABLE, ROLEPERMDETAILFIELDS, moveEntity, sourceApp, moveAppList, true, FENTRYID);
			}
		}
		// 职能角色权限（权限项维度）
		for (String moveEntity : moveEntitys) {
			List<String> moveAppList = new ArrayList<String>(moveApps.length);
			for (String moveApp : moveApps) {
				if (!isExisted(BIZROLEPERMDETAIL_TABLE, moveEntity, moveApp)) {// 忽略存在的权限数据
					moveAppList.add(moveApp);
				}
			}
			if (moveAppList.size() > 0) {
				// Only this table takes long keys.
				movePerm(BIZROLEPERMDETAIL_TABLE, BIZROLEPERMDETAILFIELDS, moveEntity, sourceApp, moveAppList, false, FENTRYID);
			}
		}
		// 职能角色权限（按用户/按业务对象）
		for (String moveEntity : moveEntitys) {
			List<String> moveAppList = new ArrayList<String>(moveApps.length);
			for (String moveApp : moveApps) {
				if (!isExisted(DISFUNPERMDETAIL_TABLE, moveEntity, moveApp)) {// 忽略存在的权限数据
					moveAppList.add(moveApp);
				}
			}
			if (moveAppList.size() > 0) {
				// This table has no FID among the copied fields; the new key is written to FID
				// instead of FENTRYID.
				movePerm(DISFUNPERMDETAIL_TABLE, DISFUNPERMDETAILFIELDS, moveEntity, sourceApp, moveAppList, true, FID);
			}
		}
	}

	/**
	 * True if tableName already holds any row for this entity and app. The values are concatenated
	 * into the SQL, so they must not contain a quote.
	 */
	private Boolean isExisted(String tableName, String fEntityTypeID, String fBizAppID) {
		StringBuilder existSQL = new StringBuilder("SELECT COUNT(1) NUM FROM ");
		existSQL.append(tableName);
		existSQL.append(" WHERE ");
		existSQL.append(FBIZAPPID).append(" = '").append(fBizAppID).append("'");
		existSQL.append(" AND ");
		existSQL.append(FENTITYTYPEID).append(" = '").append(fEntityTypeID).append("'");
		return DB.query(DBRoute.of("sys"), existSQL.toString(), resultSet -> {
			while (resultSet.next()) {
				Long num = resultSet.getLong("NUM");
				if (num != null && num > 0) {
					return true;
				}
			}
			return false;
		});
	}

	/**
	 * Copies every row of tableName whose app is sourceApp and entity is moveEntity once per app
	 * in moveAppList. Each copy keeps the permFields values and gets a fresh key in pkField.
	 * isStringPK picks string ids generated for the table; otherwise global long ids are used.
	 */
	private void movePerm(String tableName, String[] permFields, String moveEntity, String sourceApp, List<String> moveAppList, boolean isStringPK, String pkField) {
		logger.info(new StringBuilder(tableName).append("priceperm update start.").toString());
		final List<Object[]> insertEntryParamList = new LinkedList<Object[]>();// 授权参数
		StringBuilder selectPermSql = new StringBuilder("SELECT ");
		for (String field : permFields) {
			selectPermSql.append(field).append(SPLIT);
		}
		// The three trailing columns follow permFields in the same order as the INSERT below. Slot
		// permFields.length holds the entity, +1 the app and +2 the key; the selected app and key
		// values are never read back.
		selectPermSql.append(FENTITYTYPEID).append(SPLIT).append(FBIZAPPID).append(SPLIT).append(pkField);
		selectPermSql.append(" FROM ").append(tableName).append(" WHERE ").append(FBIZAPPID).append(" = '");
		selectPermSql.append(sourceApp);
		selectPermSql.append("' AND ").append(FENTITYTYPEID).append(" = '");
		selectPermSql.append(moveEntity);
		selectPermSql.append("' ");
		DB.query(DBRoute.of("sys"), selectPermSql.toString(), resultSet -> {
			while (resultSet.next()) {// 存在该实体的授权
				String entityType = resultSet.getString(FENTITYTYPEID);
				// Rows of the quote scheme and quote strategy entities are also copied under the
				// pm_ and sm_ entity numbers to every app in MOVEAPPS_PM and MOVEAPPS_SM. These
				// extra copies are not filtered by isExisted, which only checked moveEntity. They
				// only happen when moveAppList is non-empty, since this method is not called
				// otherwise.
				if(entityType.equals(MOVEENTITY_2[0])){
					// 迁移实体2的报价方案授予到pm、sm
					for (int idx = 0; idx < MOVEAPPS_PM.length; idx++) {
						// Three extra slots for entity, app and key. With the 10 fields of
						// USERPERMDETAILFIELDS the array has 13 entries, and index 12 is filled
						// only after all rows are read.
						final Object[] insertObj = new Object[permFields.length + 3];
						for (int j = 0; j < permFields.length; j++) {
							insertObj[j] = resultSet.getObject(permFields[j]);
						}
						insertObj[permFields.length] = "pm_quotescheme";
						insertObj[permFields.length + 1] = MOVEAPPS_PM[idx];
						insertEntryParamList.add(insertObj);
					}
					for (int idx = 0; idx < MOVEAPPS_SM.length; idx++) {
						final Object[] insertObj = new Object[permFields.length + 3];
						for (int j = 0; j < permFields.length; j++) {
							insertObj[j] = resultSet.getObject(permFields[j]);
						}
						insertObj[permFields.length] = "sm_quotescheme";
						insertObj[permFields.length + 1] = MOVEAPPS_SM[idx];
						insertEntryParamList.add(insertObj);
					}
				}else if(entityType.equals(MOVEENTITY_2[1])){
					// 迁移实体2的报价策略授予到pm、sm
					for (int idx = 0; idx < MOVEAPPS_PM.length; idx++) {
						final Object[] insertObj = new Object[permFields.length + 3];
						for (int j = 0; j < permFields.length; j++) {
							insertObj[j] = resultSet.getObject(permFields[j]);
						}
						insertObj[permFields.length] = "pm_quotestrategy";
						insertObj[permFields.length + 1] = MOVEAPPS_PM[idx];
						insertEntryParamList.add(insertObj);
					}
					for (int idx = 0; idx < MOVEAPPS_SM.length; idx++) {
						final Object[] insertObj = new Object[permFields.length + 3];
						for (int j = 0; j < permFields.length; j++) {
							insertObj[j] = resultSet.getObject(permFields[j]);
						}
						insertObj[permFields.length] = "sm_quotestrategy";
						insertObj[permFields.length + 1] = MOVEAPPS_SM[idx];
						insertEntryParamList.add(insertObj);
					}
				}

				// Example: one source row of plat_quotescheme, with the single MOVEAPPS_2 app
				// still empty, yields 2 pm copies, 2 sm copies and 1 copy for that app, so 5
				// inserts.
				for (int idx = 0; idx < moveAppList.size(); idx++) {
					final Object[] insertObj = new Object[permFields.length + 3];
					for (int j = 0; j < permFields.length; j++) {
						insertObj[j] = resultSet.getObject(permFields[j]);
					}
					insertObj[permFields.length] = entityType;
					insertObj[permFields.length + 1] = moveAppList.get(idx);
					insertEntryParamList.add(insertObj);
				}
			}
			if (insertEntryParamList.size() > 0) {
				if (isStringPK) {
					// Ids are fetched in one call for the whole list, so idSet[idx] lines up with
					// the list order.
					String[] idSet = DB.genStringIds(tableName, insertEntryParamList.size());
					for (int idx = 0; idx < insertEntryParamList.size(); idx++) {
						final Object[] insertEntryParam = insertEntryParamList.get(idx);
						insertEntryParam[permFields.length + 2] = idSet[idx];
					}
				} else {
					long[] idSet = DB.genGlobalLongIds(insertEntryParamList.size());
					for (int idx = 0; idx < insertEntryParamList.size(); idx++) {
						final Object[] insertEntryParam = insertEntryParamList.get(idx);
						insertEntryParam[permFields.length + 2] = idSet[idx];
					}
				}
			}
			return null;
		});
		// 插入一股脑放入一个事务里面
		try (TXHandle txHandle = TX.required(this.getClass().getName());) {
			try {
				if (insertEntryParamList.size() > 0) {
					StringBuilder buildMovePermSql = new StringBuilder("INSERT INTO ").append(tableName).append("(");
					for (String field : permFields) {
						buildMovePermSql.append(field).append(SPLIT);
					}
					buildMovePermSql.append(FENTITYTYPEID).append(SPLIT).append(FBIZAPPID).append(SPLIT).append(pkField);
					buildMovePermSql.append(") VALUES(");
					for (int i = 0; i < permFields.length; i++) {
						buildMovePermSql.append(PARAM).append(SPLIT);
					}
					buildMovePermSql.append(PARAM).append(SPLIT).append(PARAM).append(SPLIT).append(PARAM);
					buildMovePermSql.append(')');
					DB.executeBatch(DBRoute.of("sys"), buildMovePermSql.toString(), insertEntryParamList);
				}
			} catch (Exception e) {
				txHandle.markRollback();
				logger.info(new StringBuilder(moveEntity).append(' ').append(tableName).append(' ').append("priceperm update fail.").toString());
				throw e;
			}
		}
		logger.info(new StringBuilder(tableName).append("priceperm update success.").toString());
	}

}
