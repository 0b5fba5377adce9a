package com.ibm.witt.mbaf.bridge.admin.bundle;

import com.ibm.esc.oaf.base.framework.BaseBundleActivator;
import com.ibm.micro.bridge.management.BridgeManager;
import com.ibm.witt.mbaf.bridge.admin.BaseBridgeManager;

/**
 * Activation creates the model, binds the imported manager and starts the bridge. Deactivation
 * only unbinds and does not stop the bridge.
 */
public class Activator extends BaseBundleActivator {
    private BaseBridgeManager model;

    protected void activate() {
        BaseBridgeManager model = new BaseBridgeManager();
        setModel(model);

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
    	// The Class object is looked up once and cached in the static field. A failed lookup
    	// becomes NoClassDefFoundError. The service is fetched by its class name.
    	Class clazz = bridgeManagerClass;
    	if (null == clazz) {
    		try {
				clazz = Class.forName("com.ibm.micro.bridge.management.BridgeManager");
    		} catch (ClassNotFoundException exception) {
    			throw new NoClassDefFoundError(exception.getMessage());
    		}
            bridgeManagerClass = clazz;
    	}
        return (BridgeManager) getImportedService(clazz.getName());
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

    static Class bridgeManagerClass;
}
