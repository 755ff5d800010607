/*
 * Stand-in for the platform's view of a form (kd.bos.form.IFormView): what a plug-in shows on its page. The only
 * implementation here is StandInFormView, which records it.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    void showTipNotification(String message);

    void showTipNotification(String message, int durationMs);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showOperationResult(OperationResult result, String title);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showForm(FormShowParameter parameter);

    void openUrl(String url);

    void setVisible(Boolean visible, String... keys);

    void updateView(String key);

    /** Changes what the page shows of a control (e.g. "caption"). */
    void updateControlMetadata(String key, Map<String, Object> map);

    void returnDataToParent(Object data);

    void close();

    /** The parameter this page was opened with (its custom params). */
    FormShowParameter getFormShowParameter();

    String getPageId();
}
