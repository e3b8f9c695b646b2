// Stand-in for the platform: a transfer control: a tree of offered items and the selected ones.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.transfer.TransferTreeNode;

public class TransferContainer extends Control {
    private TransferTreeNode root;
    private List<Object> selectedData = new ArrayList<>();

    public TransferContainer(String key) {
        super(key);
    }

    public void setTransferTreeNoteData(TransferTreeNode root, List selectedData) {
        this.root = root;
        this.selectedData = new ArrayList<>(selectedData);
    }

    public TransferTreeNode getRoot() {
        return root;
    }

    public List<Object> getSelectedData() {
        return selectedData;
    }

    public void setSelectedData(List<Object> selectedData) {
        this.selectedData = selectedData;
    }
}
