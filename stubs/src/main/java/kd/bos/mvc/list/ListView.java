// Stand-in for the platform: the view of a list form, with its list grid's selected rows.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.stub.FormView;

public class ListView extends FormView {
    public ListView(FormShowParameter parameter) {
        super(parameter, null);
    }

    public ListSelectedRowCollection getSelectedRows() {
        BillList list = getControl("billlistap");
        return list.getSelectedRows();
    }
}
