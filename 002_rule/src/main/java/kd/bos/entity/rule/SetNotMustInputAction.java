/*
 * Rule action that makes a field optional on a form view, mirroring the required-setting action
 * except that the editor gets false. A range start field's end property copies the start
 * property's model-level must-input flag and condition before the editor is changed. The editor is
 * only changed when isOnlyFromHead accepts the model and the dependency fields; otherwise the user
 * sees a tip naming the field. Finally, dependency field editors are told to fire events upward.
 */
package kd.bos.entity.rule;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 字段设置为非必录
 */
public class SetNotMustInputAction extends MustInputAction {
    private static Log log = LogFactory.getLog(SetNotMustInputAction.class);

    @Override
    public void execute(BRExecuteContext executeContext) {
        // Non-form contexts carry no view, so nothing at all happens for them.
        if (executeContext instanceof FormRuleExecuteContext) {
            FormRuleExecuteContext formRuleExecuteContext = (FormRuleExecuteContext) executeContext;
            IFormView formView = formRuleExecuteContext.getView();
            if (StringUtils.isNotBlank(getPropertyName())) {
                List<String> dateRangeField = new ArrayList<>();
                // dateRangeField is filled only when the key is found through a range editor's
                // start key during the tree walk.
                Control control = getControl(formView, getPropertyName(), dateRangeField);
                if (dateRangeField.size() != 0) {
                    IDataEntityProperty endDateProp = formView.getModel().getProperty(dateRangeField.get(0));
                    if (endDateProp instanceof TimeProp || endDateProp instanceof DateTimeProp) {
                        // The end property receives the start property's model state rather than
                        // false, so a range's halves keep matching model settings.
                        FieldProp fieldProp = (FieldProp) formView.getModel().getProperty(getPropertyName());
                        ((FieldProp) endDateProp).setMustInput(fieldProp.isMustInput());
                        ((FieldProp) endDateProp).setMustInputCondition(fieldProp.getMustInputCondition());
                        log.info("时间范围或者日期范围" + this.getPropertyName() + "属性名：" + endDateProp.getName() + " 的必录为 :" + fieldProp.isMustInput() + "必录条件为：" + ((FieldProp) endDateProp).getMustInputCondition());
                    }
                }
                // A missing control or a control that is not an editor leaves the required state
                // as it was.
                if (control instanceof FieldEdit) {
                    IDataModel model = executeContext.getModel();
                    if (isOnlyFromHead(model, getDependenyFields())) {
                        ((FieldEdit) control).setMustInput(false);
                    } else {
                        // The resource key differs from the required-setting action, so each
                        // action's text can be localized separately.
                        formView.showTipNotification(
                                String.format(ResManager.loadKDString("字段%1$s的必录条件表达式仅支持单据头字段，请移除非单据头字段。", "SetNotMustInputAction_0", BOS_ENTITY_BUSINESS),
                                        getPropertyName()));
                    }

                }
            }
            // Runs even when the property key is blank, as long as the context is a form context.
            setDependFieldsFireEvtUp(formView);
        }
    }
}
