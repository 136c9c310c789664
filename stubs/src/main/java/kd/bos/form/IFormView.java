// Stand-in for the Kingdee Cosmic platform (kd.bos): the view of an open form or list page, members this app calls only (kd.bos.host.HostView keeps what it shows).
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

import java.util.Map;

public interface IFormView {
    String getPageId();

    String getEntityId();

    IDataModel getModel();

    /** 本会话中页面 pageId 的视图 */
    IFormView getView(String pageId);

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showTipNotification(String message);

    void showTipNotification(String message, int delay);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int delay);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNames);

    void showForm(FormShowParameter parameter);

    void showLoading(LocaleString message);

    void hideLoading();

    void openUrl(String url);

    void addClientCallBack(String name, int delay);

    void invokeOperation(String operateKey);

    void returnDataToParent(Object data);

    void close();
}
