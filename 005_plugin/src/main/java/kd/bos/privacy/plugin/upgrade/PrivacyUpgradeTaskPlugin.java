/*
 * Form plugin that, when agree is pressed, reads notifier, message channels, start time and
 * algorithm from the model and passes them to the inherited generateScheduleTask, then shows
 * success on the parent page and closes; unlike the agreement form it saves no agreement record.
 */
package kd.bos.privacy.plugin.upgrade;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;

/**
 * 隐私方案自动表单插件
 */
public class PrivacyUpgradeTaskPlugin extends AbstractUpgradePlugin{

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("agree");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        // Validation runs before the source is checked, so it applies to every click, and a failed
        // check stops all handling.
        if(!valid()){
            return ;
        }
        Object ctl = evt.getSource();
        if (ctl instanceof Button && "agree".equals(((Button) ctl).getKey())) {
            String msgChannels = (String) getModel().getValue("msgchannels");
            DynamicObject notifier = (DynamicObject) getModel().getValue("notifier");
            Date start = (Date) getModel().getValue("starttime");
            String algorithm = (String) getModel().getValue("algorithm");
            generateScheduleTask((Long) notifier.getPkValue(),msgChannels,start,algorithm);
            showSuccessMsg(this.getView().getFormShowParameter().getParentPageId());
            this.getView().close();
        }
    }
}
