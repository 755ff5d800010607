/*
 * Stand-in for the platform's base of form plug-ins (kd.bos.form.plugin.AbstractFormPlugin): the page the plug-in
 * works on (view, model, page cache, controls) and the event hooks, which do nothing until overridden. Here the
 * host sets the view and fires the events.
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.StandInFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

public class AbstractFormPlugin implements IFormPlugin {
    private StandInFormView view;

    /**
     * Host setter: the page this plug-in works on. The model's propertyChanged events go to this plug-in. A plug-in
     * used without one gets a new empty view on first use.
     */
    public void setView(StandInFormView view) {
        this.view = view;
        view.getModel().setChangeListener(this::propertyChanged);
    }

    private StandInFormView view() {
        if (view == null) {
            setView(new StandInFormView());
        }
        return view;
    }

    public IFormView getView() {
        return view();
    }

    public IDataModel getModel() {
        return view().getModel();
    }

    public IPageCache getPageCache() {
        return view().getPageCache();
    }

    /** The control with this key; the view makes it on first use (see StandInFormView for the type by key). */
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) view().getControl(key);
    }

    /** Nothing to register here: the host fires click for any key it is given. */
    public void addClickListeners(String... keys) {
    }

    /** Nothing to register here: the host fires itemClick for any key it is given. */
    public void addItemClickListeners(String... keys) {
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void click(EventObject evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
    }
}
