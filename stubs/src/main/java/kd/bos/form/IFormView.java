// Stand-in for the host platform's form view: what a plug-in asks the view to show or run.
package kd.bos.form;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void invokeOperation(String operateKey);

    void showForm(FormShowParameter parameter);
}
