/*
 * Upgrades pricing data in place. It first normalizes pricing schemes and their entries, then
 * gives each quote strategy entry that lacks one a parsed condition and description taken from its
 * scheme. Finally it copies price list types from the sbd route into the scm tables when the
 * target is empty. updateScheme runs first because it writes the scheme changes and also returns
 * the condition and source entity maps, keyed by scheme ID, that the strategy step reads. Each
 * write phase batches its statements inside a transaction that is marked for rollback, and the
 * exception rethrown, on failure. The two phases catch errors separately, so the price list type
 * phase still runs after the first phase fails.
 */
package kd.mpscmm.msbd.mservice.price.update;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

/**
 * @desc : 价格管理架构治理_升级数据
 */
public class PriceModelUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PriceModelUpgradeServiceImpl.class);

    /**
     * Quote entities treated as sales bills when a scheme's use is derived. This set is checked
     * before PURBILLS, so an entity that matches both rules becomes sal.
     */
    private static Set<String> SALBILLS = new HashSet<>(Arrays.asList("sm_salorder", "im_saloutbill", "sm_quotationbill", "sm_delivernotice"));
    /**
     * Quote entities treated as purchase bills; consulted only when the sales test fails.
     */
    private static List<String> PURBILLS = Arrays.asList("pm_purorderbill",
            "pm_transferbill",
            "im_purinbill",
            "pm_vmisettle",
            "pm_purapplybill",
            "pm_om_purorderbill",
            "pm_requirapplybill",//需求申请单
            "sctm_scpo");//外协采购订单


    /**
     * The result keeps its default success unless a phase throws. If both phases fail, the second
     * one's message overwrites the first in the error info.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        logger.info("PriceModelUpgradeServiceImpl:价格管理架构治理_升级数据");

        //1、升级定价方案，再解析定价策略条件
        logger.info("priceModel updated start.");
        try {
            Map[] schemeSuccessMap = updateScheme();

            if (schemeSuccessMap != null) {
                logger.info("quoteStrategy updated start.");
                // Index 0 maps scheme ID to source condition JSON, and index 1 maps scheme ID to
                // price source entity. Both use the string form of the scheme ID, which is matched
                // here against FQUOTESCHEMEID read as a string.
                Map<String, String> sourceConditionMap = schemeSuccessMap[0];
                Map<String, String> sourceEntityMap = schemeSuccessMap[1];
                List<Object[]> updateEntryParamList = new LinkedList<>();
                //2.定价策略价格校验规则，解析为表达式
                DB.query(DBRoute.of("scm"), "SELECT FID,FENTRYID, FQUOTESCHEMEID,FPRICESOURCEPRECON_TAG FROM T_PLAT_QUOTESTENTRY WHERE 1=1", resultSet -> {
                    while (resultSet.next()) {
                        Long entryID = resultSet.getLong("FENTRYID");
                        String schemeID = resultSet.getString("FQUOTESCHEMEID");
                        String pricesourceprecon_tag = resultSet.getString("FPRICESOURCEPRECON_TAG");
                        // Only entries that are tied to a scheme and have no converted condition
                        // yet are processed. Entries already holding a tag are left untouched when
                        // the upgrade runs again.
                        if (StringUtils.isNotEmpty(schemeID) && StringUtils.isEmpty(pricesourceprecon_tag)) {
                            Object[] updateEntryParam = new Object[3];
                            String sourceCondition = sourceConditionMap.get(schemeID);
                            String sourceEntity = sourceEntityMap.get(schemeID);
                            // Schemes missing either the condition or the entity are skipped,
                            // because the filter is built against that entity's metadata.
                            if (StringUtils.isNotEmpty(sourceEntity) && StringUtils.isNotEmpty(sourceCondition)) {
                                //解析并转换条件
                                try {
                                    // The stored JSON is read as a bare FilterCondition, then
                                    // wrapped in a CRCondition and serialized again. The readable
                                    // description comes from the same builder after buildFilter
                                    // has run.
                                    FilterCondition condition = SerializationUtils.fromJsonString(sourceCondition, FilterCondition.class);
                                    FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(sourceEntity), condition);
                                    filterBuilder.buildFilter(false);
                                    CRCondition crCondition = new CRCondition();
                                    crCondition.setFilterCondition(condition);
                                    String conditionNewJson = SerializationUtils.toJsonString(crCondition);
                                    String exprDesc = filterBuilder.getFilterStringDesc();
                                    // Parameter order matches the UPDATE below: new condition
                                    // JSON, description, entry ID.
                                    updateEntryParam[0] = conditionNewJson;
                                    updateEntryParam[1] = exprDesc;
                                    updateEntryParam[2] = entryID;
                                    updateEntryParamList.add(updateEntryParam);
                                } catch (Exception ex) {
                                    // A condition that fails to parse or build only drops this
                                    // entry; the loop goes on with the remaining rows.
                                    logger.info("quoteStrategy update has exception.");
                                }
                            }
                        }
                    }
                    return null;
                });

                //更新
                try (final TXHandle h = TX.required(this.getClass().getName())) {
                    try {
                        if (updateEntryParamList.size() > 0) {
                            String updateEntrySql = "UPDATE T_PLAT_QUOTESTENTRY SET FPRICESOURCEPRECON_TAG=?,FPRICESOURCEPRECONDESC=? WHERE FENTRYID = ?";
                            DB.executeBatch(DBRoute.of("scm"), updateEntrySql, updateEntryParamList);
                        }
                    } catch (Exception e) {
                        // Marking rollback and rethrowing lets the outer catch set the result to
                        // failed with this exception's message.
                        h.markRollback();
                        logger.info("quoteStrategy update fail.");
                        throw e;
                    }
                }
            }
            logger.info("quoteStrategy update success.");
        } catch (Exception e) {
            logger.info("priceModel update occur exception.");
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
        }


        //3.升级价目表类型
        try {
            logger.info("priceType updated start.");
            //是否需要初始化
            boolean isInit = true;
            // Any row in the target table means the types already exist, so the copy is skipped.
            // The loop stops at the first row.
            try (DataSet priceTypeSet = DB.queryDataSet("PriceModelUpgradeServiceImpl", DBRoute.of("scm"), "select 1 from t_msbd_pricelisttype")) {
                //有数据,不需要
                for (Row row : priceTypeSet) {
                    logger.info(row.toString());
                    isInit = false;
                    if (!isInit) {
                        break;
                    }
                }
            }
            if (isInit) {
                //复制价目表类型
                List<String> copyFields = Arrays.asList("FID",
                        "FNUMBER",
                        "FNAME",
                        "FSTATUS",
                        "FCREATORID",
                        "FMODIFIERID",
                        "FENABLE",
                        "FCREATETIME",
                        "FMODIFYTIME",
                        "FMASTERID",
                        "FISPRESET",
                        "FDESCRIPTION",
                        "FISSTAIR");
                String copyTable = "T_BD_PRICELISTTYPE";
                String toTable = "T_MSBD_PRICELISTTYPE";
                // Localized rows carry the same FID as their type rows, so they stay linked to the
                // copied types.
                List<String> copyFields_L = Arrays.asList("FPKID",
                        "FID",
                        "FLOCALEID",
                        "FNAME",
                        "FDESCRIPTION");
                String copyTable_L = "T_BD_PRICELISTTYPE_L";
                String toTable_L = "T_MSBD_PRICELISTTYPE_L";
                // The base and localized copies share one transaction on the writing side, so a
                // failure in the localized copy also undoes the base copy.
                try (final TXHandle h = TX.required(this.getClass().getName())) {
                    try {
                        copyTable(copyFields, copyTable, toTable, "sbd", "scm");
                        copyTable(copyFields_L, copyTable_L, toTable_L, "sbd", "scm");
                    } catch (Exception e) {
                        h.markRollback();
                        throw e;
                    }
                }
            }

            logger.info("priceType update success.");
        } catch (Exception e) {
            logger.info("priceType update occur exception.");
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
        }

        logger.info("priceModel update success.");
        return result;
    }


    /**
     * Derives a use for non-preset schemes and moves pattern B entries into the _R table,
     * renumbering the entries that remain. It returns two maps keyed by scheme ID: source
     * condition JSON and price source entity. All changes are collected during both reads and
     * written afterwards in one transaction. An exception propagates to the caller.
     */
    private Map[] updateScheme() {
        logger.info("quotescheme update start.");
        Map<String, String> sourceConditionMap = new HashMap<>();
        Map<String, String> sourceEntityMap = new HashMap<>();
        List<Object[]> insertEntryParamList = new LinkedList<>();
        List<Object[]> deleteEntryParamList = new LinkedList<>();
        List<Object[]> updateEntryParamList = new LinkedList<>();
        List<Object[]> updateUseParamList = new LinkedList<>();
        //定价方案用途赋默认值，并收集方案条件
        DB.query(DBRoute.of("scm"), "SELECT FID,FUSE, FISPRESET,FQUOTEENTITY,FPRICESOURCEENTITY,FQUOTESRCCONDITION FROM T_PLAT_QUOTESCHEME WHERE 1=1", resultSet -> {
            while (resultSet.next()) {
                String ispreset = resultSet.getString("FISPRESET");
                String quoteSrcCondition = resultSet.getString("FQUOTESRCCONDITION");
                String priceSourceEntity = resultSet.getString("FPRICESOURCEENTITY");
                Long id = resultSet.getLong("FID");

                // Only non-preset schemes get a derived use. An empty use defaults to pur, and the
                // quote entity's number or its app then overrides it. Example: a scheme quoting
                // sm_salorder that currently has pur becomes sal.
                if ("0".equals(ispreset)) {
                    String useNow = resultSet.getString("FUSE");
                    String useReset = StringUtils.isNotEmpty(useNow) ? useNow : "pur";
                    String quoteEntity = resultSet.getString("FQUOTEENTITY");
                    if (StringUtils.isNotEmpty(quoteEntity)) {
                        String quoteApp = EntityMetadataCache.getDataEntityType(quoteEntity).getAppId();
                        if (SALBILLS.contains(quoteEntity) || "sm".equals(quoteApp) || "pms".equals(quoteApp)) {
                            useReset = "sal";
                        } else if (PURBILLS.contains(quoteEntity) || "pm".equals(quoteApp) || "pmp".equals(quoteApp)) {
                            useReset = "pur";
                        }
                    }
                    // Only changed values are queued, so a scheme that already holds the derived
                    // use is not rewritten.
                    if (!useReset.equals(useNow)) {
                        Object[] updateUseParam = new Object[2];
                        updateUseParam[0] = useReset;
                        updateUseParam[1] = id;
                        updateUseParamList.add(updateUseParam);
                    }
                }

                // Every scheme, preset or not, adds its condition and source entity to the maps.
                sourceConditionMap.put(id.toString(), quoteSrcCondition);
                sourceEntityMap.put(id.toString(), priceSourceEntity);
            }
            return null;
        });


        // seqNew renumbers kept entries and insertNew numbers moved entries. AtomicInteger lets
        // the query callback change them.
        AtomicInteger seqNew = new AtomicInteger(0);
        AtomicInteger insertNew = new AtomicInteger(0);
        //解析方案明细
        DB.query(DBRoute.of("scm"), "SELECT FID,FENTRYID,FSEQ,FSOURCESIGNNAME,FSOURCESIGN,FQUOTEPATTERN,FQUOTESIGNNAME,FQUOTESIGN FROM T_PLAT_QUOTESCHEMEENTRY WHERE 1=1 ORDER BY FID,FSEQ", resultSet -> {

            while (resultSet.next()) {
                int seq = resultSet.getInt("fseq");
                // Rows arrive ordered by FID, then FSEQ, and a row with FSEQ 1 is taken as the
                // start of the next scheme, so both counters restart there.
                if (seq == 1) {
                    seqNew.set(0);
                    insertNew.set(0);
                }
                // Pattern B entries are deleted from the entry table and reinserted into the _R
                // table with their own sequence. Example: entries with seq 1 A, 2 B and 3 A
                // produce one _R row with seq 1, and the third entry is renumbered to 2.
                if ("B".equals(resultSet.getString("FQUOTEPATTERN"))) {
                    Object[] deleteEntryParam = new Object[1];
                    deleteEntryParam[0] = resultSet.getLong("FENTRYID");
                    deleteEntryParamList.add(deleteEntryParam);
                    //生成
                    Object[] insertEntryParam = new Object[7];
                    insertEntryParam[0] = resultSet.getLong("fid");
                    insertEntryParam[2] = insertNew.incrementAndGet();
                    insertEntryParam[3] = resultSet.getString("FSOURCESIGNNAME");
                    insertEntryParam[4] = resultSet.getString("FSOURCESIGN");
                    insertEntryParam[5] = resultSet.getString("FQUOTESIGNNAME");
                    insertEntryParam[6] = resultSet.getString("FQUOTESIGN");
                    insertEntryParamList.add(insertEntryParam);
                } else {
                    int reSeq = seqNew.incrementAndGet();
                    // A kept entry is updated only when its position shifts, which happens once an
                    // earlier B entry in the same scheme has been removed.
                    if (seq != reSeq) {
                        Object[] updateEntryParam = new Object[2];
                        updateEntryParam[0] = reSeq;
                        updateEntryParam[1] = resultSet.getLong("FENTRYID");
                        updateEntryParamList.add(updateEntryParam);
                    }
                }

            }

            if (insertEntryParamList.size() > 0) {
                //生成分录ID
                long[] idSet = DB.genGlobalLongIds(insertEntryParamList.size());
                for (int i = 0; i < insertEntryParamList.size(); i++) {
                    Object[] insertEntryParam = insertEntryParamList.get(i);
                    insertEntryParam[1] = idSet[i];
                }
            }
            return null;
        });


        //更新
        try (final TXHandle h = TX.required(this.getClass().getName())) {
            try {
                // Each of the four batches runs only if it has rows, and all of them commit or
                // roll back together.
                if (updateUseParamList.size() > 0) {
                    String updateUseSql = "UPDATE T_PLAT_QUOTESCHEME SET FUSE=? WHERE FID = ?";
                    DB.executeBatch(DBRoute.of("scm"), updateUseSql, updateUseParamList);
                }

                if (insertEntryParamList.size() > 0) {
                    String buildResultEntrySql = "INSERT INTO T_PLAT_QUOTESCHEMEENTRY_R(FID,FENTRYID,FSEQ,FSOURCESIGNNAMER,FSOURCESIGNR,FQUOTESIGNNAMER,FQUOTESIGNR) VALUES(?,?,?,?,?,?,?)";
                    DB.executeBatch(DBRoute.of("scm"), buildResultEntrySql, insertEntryParamList);
                }

                if (updateEntryParamList.size() > 0) {
                    String updateConditionEntrySql = "UPDATE T_PLAT_QUOTESCHEMEENTRY SET FSEQ=? WHERE FENTRYID = ?";
                    DB.executeBatch(DBRoute.of("scm"), updateConditionEntrySql, updateEntryParamList);
                }

                if (deleteEntryParamList.size() > 0) {
                    String deleteConditionEntrySql = "DELETE FROM T_PLAT_QUOTESCHEMEENTRY  WHERE FENTRYID = ?";
                    DB.executeBatch(DBRoute.of("scm"), deleteConditionEntrySql, deleteEntryParamList);
                }
            } catch (Exception e) {
                h.markRollback();
                logger.info("quotescheme update fail.");
                throw e;
            }
        }
        logger.info("quotescheme update success.");
        return new Map[]{sourceConditionMap, sourceEntityMap};
    }

    /**
     * Copies every row of copyTable on fromRoute into toTable on toRoute, using the same column
     * names on both sides and keeping the values unchanged. All rows are read into memory first
     * and then inserted in one batch. An empty source inserts nothing.
     */
    private void copyTable(List<String> copyFields, String copyTable, String toTable, String fromRoute, String toRoute) {
        List<Object[]> insertTypeParamList = new LinkedList<>();
        StringBuilder selectSql = new StringBuilder("select ").append(String.join(",", copyFields)).append(" FROM ").append(copyTable).append(" WHERE 1=1");
        DB.query(DBRoute.of(fromRoute), selectSql.toString(), resultSet -> {
            while (resultSet.next()) {
                Object[] insertTypeParam = new Object[copyFields.size()];
                for (int i = 0; i < copyFields.size(); i++) {
                    insertTypeParam[i] = resultSet.getObject(copyFields.get(i));
                }
                insertTypeParamList.add(insertTypeParam);
            }
            return null;
        });
        if (insertTypeParamList.size() > 0) {
            StringBuilder buildInsertTypeSql = new StringBuilder("INSERT INTO ")
                    .append(toTable).append("(").append(String.join(",", copyFields)).append(") VALUES(");
            // replaceAll overwrites the caller's list with placeholders, so the column names have
            // to be appended before this call. Three columns, for example, yield VALUES(?,?,?).
            copyFields.replaceAll(t -> {
                return "?";
            });
            buildInsertTypeSql.append(String.join(",", copyFields)).append(')');

            DB.executeBatch(DBRoute.of(toRoute), buildInsertTypeSql.toString(), insertTypeParamList);
        }
    }
}
