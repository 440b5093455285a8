// Stand-in for the host platform's list plug-in base: the view it runs on, the list's filter values and the list events.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ControlFilters;

public abstract class AbstractListPlugin {

    private IFormView view;
    private final ControlFilters controlFilters = new ControlFilters();

    public IFormView getView() {
        return view;
    }

    /** The host hands the plug-in its view before the first event. */
    public void setView(IFormView view) {
        this.view = view;
    }

    /** The values the user chose in the list's filters. */
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void packageData(PackageDataEvent e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs evt) {
    }

    public void afterExportFile(ExportFileEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
