// Stand-in for the platform: the view of a list form, with its list grid's selected rows.
package kd.bos.mvc.list;

import java.util.Arrays;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.stub.FormView;

public class ListView extends FormView {
    private int refreshCount;

    public ListView(FormShowParameter parameter) {
        super(parameter, null);
    }

    public ListSelectedRowCollection getSelectedRows() {
        BillList list = getControl("billlistap");
        return list.getSelectedRows();
    }

    @Override
    public void invokeOperation(String operateKey) {
        refreshCount += "refresh".equals(operateKey) ? 1 : 0;
        super.invokeOperation(operateKey);
    }

    // --- the user's action and what the list shows

    public void selectRows(ListSelectedRow... rows) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        selected.addAll(Arrays.asList(rows));
        if (shows()) {
            ((BillList) getControl("billlistap")).setSelectedRows(selected);
        }
    }

    public int getRefreshCount() {
        return refreshCount;
    }
}
