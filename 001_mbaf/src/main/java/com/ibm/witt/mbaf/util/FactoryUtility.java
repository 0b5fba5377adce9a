package com.ibm.witt.mbaf.util;

import com.ibm.witt.mbaf.internal.MicroBrokerAgentManager;
import com.ibm.witt.mbaf.service.IMicroBrokerAgentManager;

public class FactoryUtility {

    private static final FactoryUtility INSTANCE = new FactoryUtility();
    
    public static FactoryUtility getInstance() {
        return INSTANCE;
    }

    private FactoryUtility() {
        
    }
    
    /**
     * Builds a new manager on every call; nothing is cached, so repeating an id yields a second,
     * separate instance.
     */
    public IMicroBrokerAgentManager createMicroBrokerAgentManager(String id) {
        
        IMicroBrokerAgentManager m = new MicroBrokerAgentManager(id);
        
        return m;
    }
    
    public String createAgentId(Object o) {
        
        String s = MicroBrokerAgentManager.createAgentId(o);
        
        return s;
    }
}
