// Stand-in for the platform: the context of a form's business rule, with its view.
package kd.bos.form.rule;

import java.util.List;

import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.rule.BRExecuteContext;
import kd.bos.form.IFormView;

public class FormRuleExecuteContext extends BRExecuteContext {
    private final IFormView view;

    public FormRuleExecuteContext(IFormView view, List<RowDataEntity> dataEntities, RaiseEventType raiseEventType) {
        super(view.getModel(), dataEntities, raiseEventType);
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
