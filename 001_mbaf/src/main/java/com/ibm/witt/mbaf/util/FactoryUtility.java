/*
 * A singleton factory that builds the internal agent manager and query manager behind their
 * service types, and forwards agent id creation, so callers never construct the internal classes
 * themselves.
 */
package com.ibm.witt.mbaf.util;

import com.ibm.witt.mbaf.internal.MicroBrokerAgentManager;
import com.ibm.witt.mbaf.internal.MicroBrokerQueryManager;
import com.ibm.witt.mbaf.service.IMicroBrokerAgentManager;
import com.ibm.witt.mbaf.service.MicroBrokerQueryService;

public class FactoryUtility {

    /**
     * Created eagerly when the class loads, and held as the only instance.
     */
    private static final FactoryUtility INSTANCE = new FactoryUtility();
    
    public static FactoryUtility getInstance() {
        return INSTANCE;
    }

    private FactoryUtility() {
        
    }
    
    public IMicroBrokerAgentManager createMicroBrokerAgentManager(String id) {
        
        // Each call returns a new manager, not a shared one.
        return new MicroBrokerAgentManager(id);
    }
    
    /**
     * The topics size comes first and the agents size second, the reverse of the constructor.
     */
    public MicroBrokerQueryService createMicroBrokerQueryManager(int topics, int agents) {
        
        return new MicroBrokerQueryManager(agents, topics);
    }
    
    public String createAgentId(Object object) {
        
        // Delegates to a static method, so no factory state is involved.
        return MicroBrokerAgentManager.createAgentId(object);
    }
}
