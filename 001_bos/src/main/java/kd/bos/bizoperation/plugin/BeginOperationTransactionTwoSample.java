/*
 * Stops the operation before its transaction begins when any record's bill number contains the
 * character '0', throwing a business exception with a localized message.
 */
package kd.bos.bizoperation.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class BeginOperationTransactionTwoSample extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities != null)
        for (DynamicObject obj : dataEntities) {
            // A missing bill number becomes an empty string, so indexOf never sees null and such a
            // record passes the check.
            String billno = obj.get("billno") == null ? "" : (String) obj.get("billno");
            if (billno.indexOf("0") >= 0) {
                throw new KDBizException(new ErrorCode("beginOperationTransaction_ErrorInfo", ResManager.loadKDString("单据编号中含有‘0’时抛异常", "BeginOperationTransactionTwoSample_0", "bos-business-opplugin", new Object[0])), new Object[0]);
            }
        }
    }
}
