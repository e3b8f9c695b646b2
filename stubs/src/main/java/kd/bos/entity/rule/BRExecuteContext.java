// Stand-in for the platform: the context a business-rule action runs in.
package kd.bos.entity.rule;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RaiseEventType;
import kd.bos.entity.datamodel.RowDataEntity;

public class BRExecuteContext {
    public RaiseEventType _raiseEventTypeFlag;
    private final IDataModel model;
    private final List<RowDataEntity> dataEntities;

    public BRExecuteContext(IDataModel model, List<RowDataEntity> dataEntities, RaiseEventType raiseEventType) {
        this.model = model;
        this.dataEntities = dataEntities;
        this._raiseEventTypeFlag = raiseEventType;
    }

    public IDataModel getModel() {
        return model;
    }

    public List<RowDataEntity> getDataEntities() {
        return dataEntities;
    }
}
