// Stand-in for the platform: which form the portal shows.
package kd.bos.portal.model;

public class PortalFormShowInfo {
    private boolean showForm;
    private String formId;

    public boolean isShowForm() {
        return showForm;
    }

    public void setIsShowForm(boolean showForm) {
        this.showForm = showForm;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
