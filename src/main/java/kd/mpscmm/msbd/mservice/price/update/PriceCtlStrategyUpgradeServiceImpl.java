/*
 * Runs as an upgrade step that gives sm_quotestrategy and pm_quotestrategy their own
 * control-strategy setup by copying the one stored for plat_quotestrategy, then copies one default
 * control-strategy value onto two other rows. For each target that has no rows in
 * T_BD_BASEDATAVIEW yet, buildCtlStrategy reads the source view rows, then the strategy rows under
 * each view, then the detail rows under each strategy. Every copy gets a fresh ID and points at
 * its copied parent through old-to-new ID maps. All rows of one target are inserted in a single
 * transaction, parents first, and an exception ends the step with a failed UpgradeResult carrying
 * its message.
 */
package kd.mpscmm.msbd.mservice.price.update;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

public class PriceCtlStrategyUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PriceCtlStrategyUpgradeServiceImpl.class);

    /**
     * Columns copied unchanged from each source view row; every view parameter array holds these
     * values in this order, then the target base-data ID, then the view FID, matching the INSERT
     * column list built later.
     */
    private static String[] T_BD_BASEDATAVIEW_FIELD = new String[]{"FCTRLVIEW", "FDISABLERID", "FDISABLEDATE"};

    /**
     * Columns read from each source strategy row; FBASEDATAID among them is replaced by the target
     * ID when copied, and each strategy array appends the new view ID and then the strategy FID,
     * 15 slots in all.
     */
    private static String[] T_BD_CTRLSTRATEGY_FIELD = new String[]{"FNUMBER", "FBASEDATAID", "FCTRLVIEW", "FCUID", "FENABLE", "FSTATUS", "FCREATORID", "FCREATETIME", "FMODIFIERID", "FMODIFYTIME", "FDISABLERID", "FDISABLEDATE", "FMASTERID"};

    /**
     * Detail columns copied unchanged; each detail array appends the new strategy FID and then the
     * new FENTRYID, 9 slots in all.
     */
    private static String[] T_BD_CTRLSTRATEGYDETAIL_FIELD = new String[]{"FSEQ", "FCREATEORGID", "FMANAGESTRATEGY", "FCTRLTYPE", "FCTRLSTRATEGY", "FISALLOWSHARE", "FISALLOWUPDATE"};

    private static String FENTRYID = "FENTRYID";

    private static String FID = "FID";

    private static String FBASEDATAVIEWID = "FBASEDATAVIEWID";

    /**
     * SPLIT separates column names and PARAM placeholders when the SELECT and INSERT statements
     * are assembled.
     */
    private static char SPLIT = ',';

    private static char PARAM = '?';

    private static String T_BD_BASEDATAVIEW = "T_BD_BASEDATAVIEW";

    private static String T_BD_CTRLSTRATEGY = "T_BD_CTRLSTRATEGY";

    private static String T_BD_CTRLSTRATEGYDETAIL = "T_BD_CTRLSTRATEGYDETAIL";

    /**
     * Runs before the upgrade SQL without reading its parameters. A target is built only when it
     * has no view rows, so a later run skips targets already copied, while the default-strategy
     * sync runs every time. Because all three calls share one try block, a failure in the first
     * build skips the second target and the sync.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        logger.info("PriceCtlStrategyUpgradeServiceImpl:价格管理架构治理_管控策略控制规则升级");
        logger.info("priceCtlStrategy upgrade start.");
        try {
            if (!isExisted("sm_quotestrategy")) {
                this.buildCtlStrategy("sm_quotestrategy");
            }
            if (!isExisted("pm_quotestrategy")) {
                this.buildCtlStrategy("pm_quotestrategy");
            }
            this.syncDefaultctrlStrategy();
        } catch (Exception e) {
            // The exception is not rethrown; the caller learns of it only through the result,
            // whose success flag is set to false here.
            logger.info("priceCtlStrategy upgrade occur exception.");
            result.setSuccess(false);
            result.setErrorInfo(e.getMessage());
        }
        logger.info("priceCtlStrategy upgrade success.");
        return result;
    }

    /**
     * Reads the default control-strategy value from the row with the FID in the first query and,
     * when it is non-empty, writes it to the two rows with the FIDs in the UPDATE, inside a
     * transaction that is rolled back and rethrown on failure.
     */
    private void syncDefaultctrlStrategy() {
        StringBuilder selectDefaultctrlStrategySql = new StringBuilder();
        selectDefaultctrlStrategySql.append("SELECT FDEFAULTCTRLSTRATEGY FROM T_BD_DEFAULTCTRLSTRATEGY WHERE FID = 1218864915322781696");
        String defaultCtrlStrategyParam = DB.query(DBRoute.of("sys"), selectDefaultctrlStrategySql.toString(), resultSet -> {
            String defaultCtrlStrategy = null;
            // Keeps the first non-empty value; if no row has one, the value from the last row read
            // is returned, or null when there are no rows, and the check below then skips the
            // update.
            while (resultSet.next()) {
                defaultCtrlStrategy = resultSet.getString("FDEFAULTCTRLSTRATEGY");
                if (StringUtils.isNotEmpty(defaultCtrlStrategy)) {
                    break;
                }
            }
            return defaultCtrlStrategy;
        });
        if (StringUtils.isNotEmpty(defaultCtrlStrategyParam)) {
            try (TXHandle h = TX.required(this.getClass().getName())) {
                try {
                    if (defaultCtrlStrategyParam != null) {
                        Object [] param = new Object [] {defaultCtrlStrategyParam};
                        String updateSQl = "UPDATE T_BD_DEFAULTCTRLSTRATEGY SET FDEFAULTCTRLSTRATEGY=? WHERE FID in (1558863007281328128,1558879205784039424)";
                        DB.execute(DBRoute.of("sys"),updateSQl, param);
                    }
                } catch (Exception e1) {
                    // Marking rollback before rethrowing makes the handle discard the update when
                    // try-with-resources closes it.
                    h.markRollback();
                    logger.info("DEFAULTCTRLSTRATEGY setdefaultvalue occur exception.");
                    throw e1;
                }
            }
        }
    }

    /**
     * Copies the view, strategy and detail rows of plat_quotestrategy to newStrategyObj. All
     * reading and ID assignment happen first, outside any transaction; only the inserts share one
     * transaction, so a failure there leaves none of this target's rows. Each level is queried
     * only when the level above produced rows.
     */
    private void buildCtlStrategy(String newStrategyObj) {
        List<Object []> insertBasedataViewParamList = new LinkedList<>();
        List<Object []> insertCtrlStrategyParamList = new LinkedList<>();
        List<Object []> insertCtrlStrategyDetailParamList = new LinkedList<>();

        // 获取原单据管控策略控制视图信息
        StringBuilder selectBasedataViewSql = new StringBuilder("SELECT ");
        // Builds, for example, SELECT FCTRLVIEW,FDISABLERID,FDISABLEDATE,FID FROM
        // T_BD_BASEDATAVIEW WHERE FBASEDATAID = 'plat_quotestrategy'.
        for (String field : T_BD_BASEDATAVIEW_FIELD) {
            selectBasedataViewSql.append(field ).append(SPLIT);
        }
        selectBasedataViewSql.append(FID);
        selectBasedataViewSql.append(" FROM ").append(T_BD_BASEDATAVIEW)
            .append(" WHERE ").append("FBASEDATAID").append(" = ");
        selectBasedataViewSql.append("'").append("plat_quotestrategy").append("' ");
        DB.query(DBRoute.of("sys"), selectBasedataViewSql.toString(), resultSet -> {
            while(resultSet.next()) {
                // A 5-slot array: the three copied columns, then newStrategyObj as FBASEDATAID at
                // index 3, then the source FID at index 4, which is replaced by a new ID below.
                Object[] insertObj = new Object[T_BD_BASEDATAVIEW_FIELD.length + 2];
                for (int j = 0; j < T_BD_BASEDATAVIEW_FIELD.length; j++) {
                    insertObj[j] = resultSet.getObject(T_BD_BASEDATAVIEW_FIELD[j]);
                }
                insertObj[T_BD_BASEDATAVIEW_FIELD.length] = newStrategyObj;
                insertObj[T_BD_BASEDATAVIEW_FIELD.length + 1] = resultSet.getObject(FID);
                insertBasedataViewParamList.add(insertObj);
            }
            return null;
        });
        if (insertBasedataViewParamList.size() > 0) {
            // Maps each source view FID to its new string ID so that strategy rows read under the
            // old view can be pointed at the new one.
            Map<Object, Object> viewIDReplaceRecord = new HashMap<>(16);
            String[] viewIDSet = DB.genStringIds(T_BD_BASEDATAVIEW, insertBasedataViewParamList.size());
            for (int i = 0; i < insertBasedataViewParamList.size(); i++) {
                Object [] insertViewParam = insertBasedataViewParamList.get(i);
                // The last slot still holds the source FID; it becomes the map key and is then
                // overwritten, so a source view X given generated ID Y yields the entry X to Y and
                // an array ending in Y.
                Object origialViewID = insertViewParam[insertViewParam.length - 1];
                viewIDReplaceRecord.put(origialViewID, viewIDSet[i]);
                insertViewParam[insertViewParam.length - 1] = viewIDSet[i];
            }

            // 根据控制视图信息，获取其对应数据
            viewIDReplaceRecord.forEach((key, value) -> {
                // 获取原单据管控策略信息
                StringBuilder selectCtrlStrategySql = new StringBuilder("SELECT ");
                for (String field : T_BD_CTRLSTRATEGY_FIELD) {
                    selectCtrlStrategySql.append(field ).append(SPLIT);
                }
                selectCtrlStrategySql.append(FID).append(SPLIT).append(FBASEDATAVIEWID);
                selectCtrlStrategySql.append(" FROM ").append(T_BD_CTRLSTRATEGY)
                    .append(" WHERE ").append(FBASEDATAVIEWID).append(" = ");
                selectCtrlStrategySql.append(PARAM);
                // One query per source view, binding the old view FID, so only strategies under
                // that view are read.
                DB.query(DBRoute.of("sys"), selectCtrlStrategySql.toString(), new Object [] {key}, resultSet -> {
                    while(resultSet.next()) {
                        Object[] insertObj = new Object[T_BD_CTRLSTRATEGY_FIELD.length + 2];
                        for (int j = 0; j < T_BD_CTRLSTRATEGY_FIELD.length; j++) {
                            // FBASEDATAID is set to newStrategyObj instead of the source value, so
                            // the copy belongs to the target; the other 12 columns are copied as
                            // read.
                            insertObj[j] = "FBASEDATAID".equals(T_BD_CTRLSTRATEGY_FIELD[j]) ? newStrategyObj
                                : resultSet.getObject(T_BD_CTRLSTRATEGY_FIELD[j]);
                        }
                        // Index 13 gets the new view ID from the map, and index 14 the source
                        // strategy FID, kept for the ID swap below.
                        insertObj[T_BD_CTRLSTRATEGY_FIELD.length] = value;
                        insertObj[T_BD_CTRLSTRATEGY_FIELD.length + 1] = resultSet.getObject(FID);
                        insertCtrlStrategyParamList.add(insertObj);
                    }
                    return null;
                });
            });

            if (insertCtrlStrategyParamList.size() > 0) {

                Map<Object, Object> IDReplaceRecord = new HashMap<>(16);
                // One generated long ID per strategy array, matched by list position; the
                // old-to-new map then lets each detail row find its new parent.
                long[] strategyIDSet = DB.genGlobalLongIds(insertCtrlStrategyParamList.size());
                for (int i = 0; i < insertCtrlStrategyParamList.size(); i++) {
                    Object [] inserStrategyParam = insertCtrlStrategyParamList.get(i);
                    Object origialID = inserStrategyParam[inserStrategyParam.length - 1];
                    IDReplaceRecord.put(origialID, strategyIDSet[i]);
                    inserStrategyParam[inserStrategyParam.length - 1] = strategyIDSet[i];
                }

                // 处理管控策略信息 获取原单据管控策略详情信息
                IDReplaceRecord.forEach((key, value) -> {
                    StringBuilder selectCtrlStrategyDetailSql = new StringBuilder("SELECT ");
                    for (String field : T_BD_CTRLSTRATEGYDETAIL_FIELD) {
                        selectCtrlStrategyDetailSql.append(field ).append(SPLIT);
                    }
                    selectCtrlStrategyDetailSql.append(FID).append(SPLIT).append(FENTRYID);
                    selectCtrlStrategyDetailSql.append(" FROM ").append(T_BD_CTRLSTRATEGYDETAIL)
                        .append(" WHERE ").append(FID).append(" = ");
                    selectCtrlStrategyDetailSql.append(PARAM);
                    // Details are looked up by the source strategy FID, the key, and attached to
                    // its new long ID, the value, at index 7.
                    DB.query(DBRoute.of("sys"), selectCtrlStrategyDetailSql.toString(), new Object[] {key}, resultSet -> {
                        while(resultSet.next()) {
                            // Index 8, for FENTRYID, stays null here and is filled with a
                            // generated ID in the next block.
                            Object[] insertObj = new Object[T_BD_CTRLSTRATEGYDETAIL_FIELD.length + 2];
                            for (int j = 0; j < T_BD_CTRLSTRATEGYDETAIL_FIELD.length; j++) {
                                insertObj[j] = resultSet.getObject(T_BD_CTRLSTRATEGYDETAIL_FIELD[j]);
                            }
                            insertObj[T_BD_CTRLSTRATEGYDETAIL_FIELD.length] = value;
                            insertCtrlStrategyDetailParamList.add(insertObj);
                        }
                        return null;
                    });
                });
                if (insertCtrlStrategyDetailParamList.size() > 0) {
                    // 处理管控策略详情信息
                    long[] detailIDSet = DB.genGlobalLongIds(insertCtrlStrategyDetailParamList.size());
                    // Each detail row gets a fresh FENTRYID; no map is kept because nothing below
                    // details refers to their old IDs.
                    for (int i = 0; i < insertCtrlStrategyDetailParamList.size(); i++) {
                        Object[] inserDetailParam = insertCtrlStrategyDetailParamList.get(i);
                        inserDetailParam[inserDetailParam.length - 1] = detailIDSet[i];
                    }
                }
            }
        }
        // The transaction is opened even when every list is empty, in which case nothing runs.
        // Views go in before strategies and strategies before details, so each parent is written
        // ahead of the rows that refer to it.
        try (TXHandle h = TX.required(this.getClass().getName())) {
            try {
                // 处理控制视图信息
                if (insertBasedataViewParamList.size() > 0) {
                    // Column order must match the array layout, e.g.
                    // FCTRLVIEW,FDISABLERID,FDISABLEDATE,FBASEDATAID,FID with five placeholders
                    // for the five slots.
                    StringBuilder buildViewSql = new StringBuilder("INSERT INTO ").append(T_BD_BASEDATAVIEW).append("(");
                    for (String field : T_BD_BASEDATAVIEW_FIELD) {
                        buildViewSql.append(field ).append(SPLIT);
                    }
                    buildViewSql.append("FBASEDATAID").append(SPLIT).append(FID);
                    buildViewSql.append(") VALUES(");
                    for (int i = 0; i < T_BD_BASEDATAVIEW_FIELD.length; i++) {
                        buildViewSql.append(PARAM).append(SPLIT);
                    }
                    buildViewSql.append(PARAM).append(SPLIT).append(PARAM);
                    buildViewSql.append(')');
                    DB.executeBatch(DBRoute.of("sys"), buildViewSql.toString(), insertBasedataViewParamList);
                }

                // 处理管控策略信息
                if (insertCtrlStrategyParamList.size() > 0) {
                    // 15 columns, the 13 listed plus FBASEDATAVIEWID and FID, matching the 15-slot
                    // strategy arrays.
                    StringBuilder buildStrategySql = new StringBuilder("INSERT INTO ").append(T_BD_CTRLSTRATEGY).append("(");
                    for (String field : T_BD_CTRLSTRATEGY_FIELD) {
                        buildStrategySql.append(field).append(SPLIT);
                    }
                    buildStrategySql.append(FBASEDATAVIEWID).append(SPLIT).append(FID);
                    buildStrategySql.append(") VALUES(");
                    for (int i = 0; i < T_BD_CTRLSTRATEGY_FIELD.length; i++) {
                        buildStrategySql.append(PARAM).append(SPLIT);
                    }
                    buildStrategySql.append(PARAM).append(SPLIT).append(PARAM);
                    buildStrategySql.append(')');
                    DB.executeBatch(DBRoute.of("sys"), buildStrategySql.toString(), insertCtrlStrategyParamList);
                }

                // 处理管控策略详情信息
                if (insertCtrlStrategyDetailParamList.size() > 0) {
                    // Nine columns, the seven listed plus FID and FENTRYID, matching the detail
                    // arrays.
                    StringBuilder buildDetailSql = new StringBuilder("INSERT INTO ").append(T_BD_CTRLSTRATEGYDETAIL).append("(");
                    for (String field : T_BD_CTRLSTRATEGYDETAIL_FIELD) {
                        buildDetailSql.append(field).append(SPLIT);
                    }
                    buildDetailSql.append(FID).append(SPLIT).append(FENTRYID);
                    buildDetailSql.append(") VALUES(");
                    for (int i = 0; i < T_BD_CTRLSTRATEGYDETAIL_FIELD.length; i++) {
                        buildDetailSql.append(PARAM).append(SPLIT);
                    }
                    buildDetailSql.append(PARAM).append(SPLIT).append(PARAM);
                    buildDetailSql.append(')');
                    DB.executeBatch(DBRoute.of("sys"), buildDetailSql.toString(), insertCtrlStrategyDetailParamList);
                }
            } catch (Exception e) {
                // Rolls back all three batches of this target and rethrows, so
                // beforeExecuteSqlWithResult records the failure.
                h.markRollback();
                logger.info("priceCtlStrategy insert occur exception.");
                throw e;
            }
        }
    }

    /**
     * Returns true when at least one T_BD_BASEDATAVIEW row has the given FBASEDATAID, which the
     * caller takes to mean the target is already set up; the ID is placed in the SQL text as a
     * quoted literal.
     */
    private Boolean isExisted(String fBasedataID) {
        StringBuilder existSQL = new StringBuilder("SELECT COUNT(1) NUM FROM ").append(T_BD_BASEDATAVIEW)
            .append(" WHERE ").append("FBASEDATAID")
            .append(" = '").append(fBasedataID).append("'");
        return DB.query(DBRoute.of("sys"), existSQL.toString(), resultSet -> {
            // COUNT returns a single row, so the loop reads once, and a count of 0 falls through
            // to false.
            while (resultSet.next()) {
                Long num = resultSet.getLong("NUM");
                if (num != null && num > 0d) {
                    return true;
                }
            }
            return false;
        });
    }


}
