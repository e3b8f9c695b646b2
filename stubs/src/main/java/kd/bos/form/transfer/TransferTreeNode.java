// Stand-in for the platform: a node of a transfer control's tree.
package kd.bos.form.transfer;

import java.util.ArrayList;
import java.util.List;

public class TransferTreeNode {
    private final String parentId;
    private final String id;
    private final String text;
    private boolean isOpened;
    private boolean disabled;
    private final List<TransferTreeNode> children = new ArrayList<>();

    public TransferTreeNode(String parentId, String id, String text) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void addChild(TransferTreeNode child) {
        children.add(child);
    }

    public List<TransferTreeNode> getChildren() {
        return children;
    }
}
