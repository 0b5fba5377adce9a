/*
 * Bundle activator that ties the bridge to its life cycle. On activate it creates a
 * BaseBridgeManager, binds it to the imported BridgeManager service and starts the bridge at once.
 * On deactivate it unbinds the model and discards it without stopping the bridge.
 */
package com.ibm.witt.mbaf.bridge.admin.bundle;

import com.ibm.esc.oaf.base.framework.BaseBundleActivator;
import com.ibm.micro.bridge.management.BridgeManager;
import com.ibm.witt.mbaf.bridge.admin.BaseBridgeManager;

public class Activator extends BaseBundleActivator {
    private BaseBridgeManager model;

    protected void activate() {
        BaseBridgeManager model = new BaseBridgeManager();
        setModel(model);

        // The service must already be imported, because the cast result is bound and used straight
        // away by startBridge.
        BridgeManager manager = getBridgeManager();
        model.bind(manager);
        model.startBridge();
    }

    protected void deactivate() {
        BaseBridgeManager model = getModel();
        model.unbind();
        setModel(null);
    }

    private BridgeManager getBridgeManager() {
        // The service is fetched by its class name.
        return (BridgeManager) getImportedService(BridgeManager.class.getName());
    }

    private BaseBridgeManager getModel() {
        return model;
    }

    protected boolean isTransient() {
        return true;
    }

    private void setModel(BaseBridgeManager model) {
        this.model = model;
    }
}
