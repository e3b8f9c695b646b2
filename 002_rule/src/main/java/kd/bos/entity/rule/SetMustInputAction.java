/*
 * Rule action that makes a field required on a form view. It resolves the control through
 * getControl. If the property is the start of a date or time range, the end field's model property
 * receives the start property's must-input flag and condition. The editor is then set required
 * only when isOnlyFromHead accepts the model and dependency fields; otherwise a localized tip
 * naming the property is shown. Dependency editors are always set to fire events upward, even when
 * the property name is blank.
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
 * 字段设置为必录
 */
public class SetMustInputAction extends MustInputAction {
    private static Log log = LogFactory.getLog(SetMustInputAction.class);

    @Override
    public void execute(BRExecuteContext executeContext) {
        // Other context types are ignored completely, including the dependency event setting.
        if (executeContext instanceof FormRuleExecuteContext) {
            FormRuleExecuteContext formRuleExecuteContext = (FormRuleExecuteContext) executeContext;
            IFormView formView = formRuleExecuteContext.getView();
            // A blank key skips control handling, but the call below still runs.
            if (StringUtils.isNotBlank(getPropertyName())) {
                List<String> dateRangeField = new ArrayList<>();
                Control control = getControl(formView, getPropertyName(), dateRangeField);
                //时间区间或者日期区间的必录条件处理
                if (dateRangeField.size() != 0) {
                    // getMapperControl adds at most one end key per lookup, so index 0 is the only
                    // entry.
                    IDataEntityProperty endDateProp = formView.getModel().getProperty(dateRangeField.get(0));
                    if (endDateProp instanceof TimeProp || endDateProp instanceof DateTimeProp) {
                        // Copies the model property's current flag and condition, not the true
                        // this action sets on the editor below; the cast assumes the start
                        // property is a FieldProp.
                        FieldProp fieldProp = (FieldProp) formView.getModel().getProperty(getPropertyName());
                        ((FieldProp) endDateProp).setMustInput(fieldProp.isMustInput());
                        ((FieldProp) endDateProp).setMustInputCondition(fieldProp.getMustInputCondition());
                        log.info("时间范围或者日期范围" + this.getPropertyName() + "属性名：" + endDateProp.getName() + " 的必录为 :" + fieldProp.isMustInput() + "必录条件为：" + ((FieldProp) endDateProp).getMustInputCondition());
                    }
                }
                // Controls that are not FieldEdit editors, or a null lookup result, are left
                // unchanged without notice.
                if (control instanceof FieldEdit) {
                    IDataModel model = executeContext.getModel();
                    if (isOnlyFromHead(model, getDependenyFields())) {
                        ((FieldEdit) control).setMustInput(true);
                    } else {
                        formView.showTipNotification(
                                String.format(ResManager.loadKDString("字段%1$s的必录条件表达式仅支持单据头字段，请移除非单据头字段。", "SetMustInputAction_0", BOS_ENTITY_BUSINESS),
                                        getPropertyName()));
                    }
                }
            }

            // Done after the required flag so that edits to dependency fields raise events that
            // can run the rule again.
            setDependFieldsFireEvtUp(formView);

        }
    }

}
