// Stand-in for the platform: the parameters a bill form is opened with, with its status.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private OperationStatus status = OperationStatus.ADDNEW;
    private Object pkId;

    public OperationStatus getStatus() {
        return status;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public enum OperationStatus {
        ADDNEW, EDIT, VIEW
    }
}
