/*
 * Base for the privacy-scheme upgrade forms. valid() checks that the four required header fields
 * are filled. generateScheduleTask inserts one upgrade task into the sys route in status
 * UpgradeUtils.TASK_WAITING, the status that UpgradeUtils.existWaitingExecTask looks for.
 * showSuccessMsg reports on the parent page.
 */
package kd.bos.privacy.plugin.upgrade;

import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;

/**
 * 隐私方案升级表单插件基类
 */
public abstract class AbstractUpgradePlugin extends AbstractFormPlugin {

    /**
     * 校验通知人、消息渠道、开始时间和算法均已填写
     */
    protected boolean valid() {
        // Checking stops at the first blank field, and a single tip names all four fields.
        String[] fields = {"notifier", "msgchannels", "starttime", "algorithm"};
        for (String field : fields) {
            if (StringUtils.isBlank(getModel().getValue(field))) {
                getView().showTipNotification(ResManager.loadKDString("请填写通知人、消息渠道、开始时间和算法。",
                        "AbstractUpgradePlugin_0", "bos-privacy-plugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * 生成待执行的升级任务
     */
    protected void generateScheduleTask(Long notifier, String msgChannels, Date start, String algorithm) {
        String sql = "insert into t_privacy_upgrade_task(fid,fnotifier,fmsgchannels,fstarttime,falgorithm,fstatus) VALUES(?,?,?,?,?,?)";
        // Each task gets a new global id. Values bind to the placeholders in the column order of
        // the insert.
        SqlParameter[] params = new SqlParameter[]{
                new SqlParameter(":FID", Types.BIGINT, DB.genGlobalLongId()),
                new SqlParameter(":FNOTIFIER", Types.BIGINT, notifier),
                new SqlParameter(":FMSGCHANNELS", Types.VARCHAR, msgChannels),
                new SqlParameter(":FSTARTTIME", Types.TIMESTAMP, start),
                new SqlParameter(":FALGORITHM", Types.VARCHAR, algorithm),
                new SqlParameter(":FSTATUS", Types.CHAR, UpgradeUtils.TASK_WAITING)
        };
        DB.execute(DBRoute.of("sys"), sql, params);
    }

    /**
     * 在父页面提示成功
     */
    protected void showSuccessMsg(String parentPageId) {
        // The parent view is looked up in the current session. When it is not found, nothing is
        // shown and no error is raised.
        IFormView parentView = SessionManager.getCurrent().getView(parentPageId);
        if (parentView != null) {
            parentView.showSuccessNotification(ResManager.loadKDString("隐私方案升级任务已创建。",
                    "AbstractUpgradePlugin_1", "bos-privacy-plugin"));
        }
    }
}
