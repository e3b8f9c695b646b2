// Stand-in for the platform: the view of an open form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    Control getRootControl();

    IDataModel getModel();

    String getPageId();

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showForm(FormShowParameter parameter);

    FormShowParameter getFormShowParameter();

    void setVisible(Boolean visible, String... keys);

    void close();

    Object getService(Class<?> serviceClass);

    IFormView getParentView();

    void sendFormAction(IFormView view);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void invokeOperation(String operateKey);
}
