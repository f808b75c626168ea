/*
 * Runs one-time migration work when the app starts after an update. It reads the stored version
 * code from the system configuration, picks a per-version migration step, and then records the
 * current version. All of this runs inside a single callback passed to DatabaseUtil's transaction
 * helper, so the version read, the migration and the version write happen together.
 */
package com.garsalin.upen.upgrade;

import android.database.sqlite.SQLiteDatabase;

import com.garsalin.upen.AppConstants;
import com.garsalin.upen.application.UpenApplication;
import com.garsalin.upen.model.db.SystemConfig;
import com.garsalin.upen.utils.DatabaseUtil;
import com.garsalin.upen.utils.HistoryDataUtil;
import com.garsalin.upen.utils.MyLog;

/**
 * 应用程序一些功能手动升级类，主要用于在版本升级时，会进行一些升级操作
 */
public class UpgradeUtils {
    private static final String TAG = UpgradeUtils.class.getSimpleName();

    public static void updateDatabase() {
        final DatabaseUtil databaseUtil = DatabaseUtil.instance();

        // The callback's db argument is unused; all reads and writes go through the databaseUtil
        // singleton.
        DatabaseUtil.executeInTransactionWithNoResult(new DatabaseUtil.WorkerWithNoResult() {

            @Override
            public void doTransaction(SQLiteDatabase db) throws Exception {
                SystemConfig systemConfig = databaseUtil.getSystemConfig();
                // A missing configuration row counts as version 1, so a device with no stored
                // version also gets its history data imported.
                AppVersionEnum oldVersion = AppVersionEnum.V1;
                if(systemConfig != null) {
                    // The code is stored as text. Non-numeric text makes Integer.valueOf throw,
                    // and an unknown number makes fromValue return null. A null value, or a stored
                    // 6 (V205), matches no branch below, so only the version record is rewritten.
                    oldVersion = AppVersionEnum.fromValue(Integer.valueOf(systemConfig.getUpenCode()));
                }

                /** 没有系统配置或版本1时，导入历史数据到新数据库 */
                if(oldVersion == AppVersionEnum.V1) {
                    HistoryDataUtil historyDataUtil = HistoryDataUtil.instance();
                    historyDataUtil.loadHistoryDataToNewDB();
                } else if (oldVersion == AppVersionEnum.V201) {
                    /** 删除旧版本数据库 */
                    MyLog.d(TAG, "从2.0.1升级而来，由于 2.0.1 版本未没有删除旧版本数据库，因而做一次额外的删除操作");
                    try {
                        // Any exception here is caught and logged, so the version record below is
                        // still updated.
                        UpenApplication.getContext().deleteDatabase("smartappdb0e.db");
                    } catch (Exception e) {
                        MyLog.e(TAG, "删除旧版本数据库失败", e);
                    }

                } else if (oldVersion == AppVersionEnum.V202) {
                    MyLog.d(TAG, "从2.0.2升级而来，不需要做任何变更");
                } else if (oldVersion == AppVersionEnum.V203) {
                    MyLog.d(TAG, "从2.0.3升级而来，不需要做任何变更");
                } else if (oldVersion == AppVersionEnum.V204) {
                    MyLog.d(TAG, "从2.0.4升级而来，不需要做任何变更");
                }

                // 更新或插入新版本
                if(systemConfig == null) {
                    // The first configuration row is created with id 1 and the current version
                    // code.
                    SystemConfig sc = new SystemConfig();
                    sc.setId(1);
                    sc.setUpenCode(String.valueOf(AppConstants.CURRENT_APP_VERSION.getValue()));
                    databaseUtil.insertSystemConfig(sc);
                } else {
                    // The existing row is updated in place, so it keeps its id.
                    systemConfig.setUpenCode(String.valueOf(AppConstants.CURRENT_APP_VERSION.getValue()));
                    databaseUtil.updateSystemConfig(systemConfig);
                }
            }
        });
    }
}
