/*
 * Static helpers for privacy upgrades: an on/off switch read from a system property, and existence
 * checks for waiting tasks and signed agreements in sys route tables. There is also an
 * operation-log writer that takes the user, org, client and IP from the current request context.
 */
package kd.bos.privacy.plugin.upgrade;

import java.sql.ResultSet;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 隐私方案升级工具类
 */
public class UpgradeUtils {

    /**
     * Status of a task that has not run yet. AbstractUpgradePlugin.generateScheduleTask writes it.
     */
    public static final String TASK_WAITING = "0";

    private UpgradeUtils() {
    }

    /**
     * 是否启用升级，默认启用
     */
    public static boolean isEnableUpgrade() {
        // Only "false", in any case, turns upgrade off. Unset or any other value, such as "no",
        // leaves it on.
        return !"false".equalsIgnoreCase(System.getProperty("privacy.upgrade.enable"));
    }

    /**
     * 是否存在待执行的升级任务
     */
    public static boolean existWaitingExecTask() {
        // ResultSet::next reports whether at least one row matched, so no rows gives false.
        return DB.query(DBRoute.of("sys"), "select fid from t_privacy_upgrade_task where fstatus = ?",
                new Object[]{TASK_WAITING}, ResultSet::next);
    }

    /**
     * 是否已签署升级协议
     */
    public static boolean existAgreement() {
        // Status "1" marks a signed agreement row.
        return DB.query(DBRoute.of("sys"), "select fid from T_PRIVACY_UPGRADEPROTOCOL where fstatus = ?",
                new Object[]{"1"}, ResultSet::next);
    }

    /**
     * 记录操作日志
     */
    public static void addOpLog(String formId, String opKey, String opName, String desc) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        // The app is resolved by its number, "privacy".
        logInfo.setBizAppID(BizAppServiceHelp.getAppIdByAppNumber("privacy"));
        logInfo.setBizObjID(formId);
        logInfo.setOrgID(RequestContext.get().getOrgId());
        logInfo.setOpTime(new Date());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(desc);
        ServiceFactory.getService(ILogService.class).addLog(logInfo);
    }
}
