/*
 * Bundle activator that sets up and tears down the micro broker services. When the base class
 * starts it, it logs a notice on Windows hosts, copies bundle properties into the JVM system
 * properties, and starts a marshal agent if marshalling by reference is allowed; stop undoes these
 * in reverse. It builds a query service sized from two system properties, stores it in
 * MicroBrokerAgentManager's static slot and exports it alongside the serialization manager.
 * Activation registers an outbound reference transformation factory. The cached properties, the
 * factory and the agent are kept in fields so the teardown methods undo exactly what setup did.
 */
package com.ibm.witt.mbaf.internal.bundle;

import com.ibm.esc.oaf.base.framework.BaseBundleActivator;
import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.micro.bridge.registry.TransformationRegistryService;
import com.ibm.micro.bridge.transformation.TransformationFactory;
import com.ibm.micro.registry.RegistryException;
import com.ibm.mqtt.MqttException;
import com.ibm.witt.mbaf.internal.ErrorLogUtility;
import com.ibm.witt.mbaf.internal.MicroBrokerAgentManager;
import com.ibm.witt.mbaf.internal.MicroBrokerSerializationManager;
import com.ibm.witt.mbaf.internal.marshall.SecretMarshalAgent;
import com.ibm.witt.mbaf.internal.nls.Messages;
import com.ibm.witt.mbaf.internal.transformation.OutboundReferenceTransformationFactory;
import com.ibm.witt.mbaf.service.IBaseMicroBrokerAgent;
import com.ibm.witt.mbaf.service.IMicroBrokerAgentManager;
import com.ibm.witt.mbaf.service.MicroBrokerQueryService;
import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;
import com.ibm.witt.mbaf.util.FactoryUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

public class Activator extends BaseBundleActivator 
{
    /**
     * Names of the system properties that set the query manager's capacities; both are read only
     * once, when the class loads.
     */
    private static final String QUERY_MANAGER_AGENTS_PROPERTY =
        "com.ibm.witt.mbaf.querymgr.agents";
    
    private static final String QUERY_MANAGER_TOPICS_PROPERTY =
        "com.ibm.witt.mbaf.querymgr.topics";
        
    private static final int DEFAULT_QUERY_MANAGER_AGENTS = 31;
    
    private static final int DEFAULT_QUERY_MANAGER_TOPICS = 101;
    
    /**
     * Integer.getInteger falls back to 31 when the property is missing or not an integer. It runs
     * during class initialisation, before any instance exists, so a value added later by
     * addSystemProperties has no effect here.
     */
    private static final int QUERY_MANAGER_AGENTS = Integer.getInteger(
        QUERY_MANAGER_AGENTS_PROPERTY, DEFAULT_QUERY_MANAGER_AGENTS ).intValue();
        
    private static final int QUERY_MANAGER_TOPICS = Integer.getInteger(
        QUERY_MANAGER_TOPICS_PROPERTY, DEFAULT_QUERY_MANAGER_TOPICS ).intValue();

    private static final String TITLE_AND_VERSION_KEY = "Activator.TitleAndVersion";
    
    private static final String COPYRIGHT_NOTICE_LINE1_KEY = "Activator.CopyrightNoticeLine1";
    
    private static final String COPYRIGHT_NOTICE_LINE2_KEY = "Activator.CopyrightNoticeLine2";
    
    private static final String COPYRIGHT_NOTICE_LINE3_KEY = "Activator.CopyrightNoticeLine3";
    
    private static final String COPYRIGHT_NOTICE_LINE4_KEY = "Activator.CopyrightNoticeLine4";
    
    private static final String WIN_PREFIX = "win";
    
    /**
     * Static initialisers run in textual order, so the four constants above are already set when
     * logProperties reads them.
     */
    static
    {
        logProperties();
    }
    
    private static void logProperties()
    {
        // Log source id for both debug lines, each of the form "name=value", for example
        // "com.ibm.witt.mbaf.querymgr.topics=101".
        String id = "MBAF";
        
        StringBuffer buffer;
        String value;
        
        buffer = new StringBuffer(
            QUERY_MANAGER_AGENTS_PROPERTY );
        
        buffer.append( '=' );
        
        buffer.append( QUERY_MANAGER_AGENTS );
        
        value = buffer.toString();
        
        LogUtility.logDebug( id, value );
        
        buffer = new StringBuffer( QUERY_MANAGER_TOPICS_PROPERTY );
        
        buffer.append( '=' );
        
        buffer.append( QUERY_MANAGER_TOPICS );
        
        value = buffer.toString();
        
        LogUtility.logDebug( id, value );
    }
    
    private TransformationFactory outboundReferenceTransformationFactory;
    
    private Properties properties;

    private IBaseMicroBrokerAgent secretMarshalAgent;
    
    public Activator() 
    {      
        super();
    }
  
    /**
     * Activation only registers the transformation factory; deactivate undoes it.
     */
    protected void activate()
    {
        registerTransformationFactory();
    }
    
    private void addSystemProperties()
    {
        // Loads and caches the bundle properties on first use.
        Properties properties = getProperties();
        boolean empty = properties.isEmpty();
        
        if ( empty )
        {
            return;
        }
        
        Enumeration keys = properties.propertyNames();
        // System.getProperties returns the live system Properties, so the put and remove calls
        // below change the JVM-wide properties directly.
        Map sysProps = System.getProperties();
        
        while ( keys.hasMoreElements() )
        {
            String key = ( String )keys.nextElement();
            String value = properties.getProperty( key );
            // A system property that is already set wins, and the bundle value for that key is
            // dropped, so that removeSystemProperties leaves that property alone.
            boolean exists = sysProps.containsKey( key );
            
            if ( exists )
            {
                properties.remove( key );
                continue;
            }
            
            // Only keys not already set reach this line, and they are the keys
            // removeSystemProperties later deletes.
            sysProps.put( key, value);
        }
    }
    
    private void createExportedMicroBrokerQueryService() 
    {
        FactoryUtility utility;
        
        utility = FactoryUtility.getInstance();

        // Argument order is topics capacity first, then agents, so by default this is (101, 31).
        MicroBrokerQueryService manager = 
            utility.createMicroBrokerQueryManager(
                QUERY_MANAGER_TOPICS, QUERY_MANAGER_AGENTS );
        
        // Must be published before informMicroBrokerQueryServiceOfSecretMarshalAgentSubscription
        // runs, because that method reads the service back from this static slot; otherwise it
        // would get the previous value.
        MicroBrokerAgentManager.setMicroBrokerQueryService( manager );

        addExportedService( MicroBrokerQueryService.SERVICE_NAME, manager );
        
        informMicroBrokerQueryServiceOfSecretMarshalAgentSubscription();
    }
    
    private void createExportedSerializationService() 
    {
        MicroBrokerSerializationService delegate;
        
        delegate = MicroBrokerSerializationManager.getInstance();
                
        // The serialization service is the shared MicroBrokerSerializationManager instance, not a
        // new object.
        addExportedService( MicroBrokerSerializationService.SERVICE_NAME, delegate );        
    }
    
    protected void createExportedServices() 
    {
        createExportedMicroBrokerQueryService();

        createExportedSerializationService();
    }
    
    protected void deactivate()
    {
        unregisterTransformationFactory();
    }
    
    protected void destroyExportedServices() 
    {
        destroyMicroBrokerQueryService();
    }
    
    private void destroyMicroBrokerQueryService() 
    {
        // Only clears the static slot set when the query service was created.
        MicroBrokerAgentManager.setMicroBrokerQueryService( null );
    }
    
    private void displayCopyrightNotice()
    {
        // The notice is logged only when the framework reports a Windows host; elsewhere nothing
        // is logged.
        boolean win = isWindows();
        
        if ( win == false )
        {
            return;
        }
        
        String separator = System.getProperty( "line.separator" );        
        // Five message lines, each followed by the platform line separator; 275 is only an initial
        // buffer capacity and the buffer grows if the lines are longer.
        StringBuffer buffer = new StringBuffer( 275 );
        String line = Messages.getString( TITLE_AND_VERSION_KEY );
        
        buffer.append( line );
        buffer.append( separator );
        
        line = Messages.getString( COPYRIGHT_NOTICE_LINE1_KEY );
        buffer.append( line );
        buffer.append( separator );
        
        line = Messages.getString( COPYRIGHT_NOTICE_LINE2_KEY );
        buffer.append( line );
        buffer.append( separator );
        
        line = Messages.getString( COPYRIGHT_NOTICE_LINE3_KEY );
        buffer.append( line );
        buffer.append( separator );
        
        line = Messages.getString( COPYRIGHT_NOTICE_LINE4_KEY );
        buffer.append( line );
        buffer.append( separator );
        
        String message = buffer.toString();

        LogUtility.logInfo( message );
    }
    
    private TransformationFactory getOutboundReferenceTransformationFactory()
    {
        return this.outboundReferenceTransformationFactory;
    }
    
    /**
     * Lazily caches the base class properties once under the instance lock. The cache stays until
     * removeSystemProperties sets it to null, so the next call after a stop loads the properties
     * again.
     */
    protected Properties getProperties()
    {
        synchronized ( this )
        {
            if ( this.properties == null )
            {
                Properties properties = super.getProperties();
                
                setProperties( properties );
            }
        }
        
        return this.properties;
    }
    
    /**
     * Bundle properties come from the file-based stream supplied by the base class.
     */
    protected InputStream getPropertiesInputStream() throws IOException
    {
        return getFilePropertiesInputStream();
    }

    private IBaseMicroBrokerAgent getSecretMarshalAgent()
    {
        return this.secretMarshalAgent;
    }
    
    private TransformationRegistryService getTransformationRegistryService()
    {
        String serviceName = TransformationRegistryService.class.getName();
        
        TransformationRegistryService service =
            ( TransformationRegistryService )getImportedService( serviceName );
        
        return service;
    }
    
    /**
     * Empty override: a missing properties resource produces no handling here, and the bundle runs
     * with whatever properties the base class returns.
     */
    protected void handleFailedToFindProperties( String resourceName )
    {
    }
    
    /**
     * Records SecretMarshalAgent.ID as subscribed to the dereference request topic at QoS
     * at-most-once, so the query service reports the agent's subscription. This happens only when
     * marshalling by reference is allowed.
     */
    private void informMicroBrokerQueryServiceOfSecretMarshalAgentSubscription()
    {
        MicroBrokerSerializationService serializationService;
        boolean marshalling;
        
        serializationService = MicroBrokerSerializationManager.getInstance();
        
        marshalling = serializationService.isMarshallingByReferenceAllowed();
        
        if ( marshalling == false )
        {
            return;
        }
        
        final int qos = IMicroBrokerAgentManager.QOS_AT_MOST_ONCE;
        
        final String topic = SecretMarshalAgent.DEREFERENCE_REQUEST_TOPIC;
        
        final String owner = SecretMarshalAgent.ID;
        
        MicroBrokerQueryService query =
            MicroBrokerAgentManager.getMicroBrokerQueryService();
            
        query.addSubscribedTopic( owner, topic, qos );
    }
    
    private boolean isWindows()
    {
        String os = System.getProperty( "org.osgi.framework.os.name" );
        
        // Lower-casing makes the prefix test case-insensitive; for example "WindowsXP" becomes
        // "windowsxp", which starts with "win".
        os = os.toLowerCase();
        
        boolean win = os.startsWith( WIN_PREFIX );
        
        return win;
    }
    
    /**
     * Does nothing unless marshalling by reference is allowed, the same condition the agent and
     * the subscription use.
     */
    private void registerTransformationFactory()
    {
        MicroBrokerSerializationService delegate;
        boolean marshalling;
        
        delegate = MicroBrokerSerializationManager.getInstance();
        
        marshalling = delegate.isMarshallingByReferenceAllowed();
        
        if ( marshalling == false )
        {
            return;
        }
        
        TransformationRegistryService registry =
            getTransformationRegistryService();
            
        TransformationFactory factory;
        
        factory = new OutboundReferenceTransformationFactory();
        
        String message;
        
        try
        {
            registry.registerTransformationFactory( factory );
            
            // The factory is stored only after registration succeeds; on RegistryException the
            // error is logged and the field keeps its previous value.
            setOutboundReferenceTransformationFactory( factory );
        }
        catch ( RegistryException exception )
        {
            message = exception.getMessage();
            
            LogUtility.logError( this, message, exception );            
        }
    }
    
    /**
     * Removes from the system properties every key left in the cached bundle properties after
     * addSystemProperties pruned it.
     */
    private void removeSystemProperties()
    {
        Properties properties = getProperties();
        boolean empty = properties.isEmpty();
        
        if ( empty == false )
        {
            Enumeration keys = properties.propertyNames();
            Map sysProps = System.getProperties();
            
            while ( keys.hasMoreElements() )
            {
                Object key = keys.nextElement();
                
                // Every key that start added from the bundle properties is removed from the system
                // properties.
                sysProps.remove( key );
            }
        }
        
        // Dropping the cache makes the next getProperties call read the properties resource again,
        // so a restart picks up its current contents.
        setProperties( null );
    }
    
    private void setOutboundReferenceTransformationFactory(
            TransformationFactory transformationFactory )
    {
        this.outboundReferenceTransformationFactory = transformationFactory;
    }
    
    private void setProperties( Properties properties )
    {
        this.properties = properties;
    }
    
    private void setSecretMarshalAgent( IBaseMicroBrokerAgent agent )
    {
        this.secretMarshalAgent = agent;
    }
    /**
     * The bundle properties are added to the system properties before the agent starts, so the
     * agent can read those values.
     */
    protected void start() throws Exception
    {
        displayCopyrightNotice();
        
        addSystemProperties();
        
        startObjectReferenceMarshalAgent();
    }
    
    private void startObjectReferenceMarshalAgent()
    {
        MicroBrokerSerializationService serializationService;
        boolean marshalling;
        
        serializationService = MicroBrokerSerializationManager.getInstance();
        
        marshalling = serializationService.isMarshallingByReferenceAllowed();

        if ( marshalling == false )
        {
            return;
        }

        IBaseMicroBrokerAgent agent = new SecretMarshalAgent();

        // The agent is stored before start is called, so stop can still reach it and stop it if
        // start throws MqttException.
        setSecretMarshalAgent( agent );

        try
        {
            agent.start();
        }
        catch ( MqttException exception )
        {
            String error = exception.getMessage();

            ErrorLogUtility.logError( this, error, exception );
        }
    }
    
    /**
     * Teardown runs in reverse: the agent first, then the publication and startup managers, and
     * the system properties last.
     */
    protected void stop()
    {
        stopObjectReferenceMarshalAgent();

        MicroBrokerAgentManager.stopPublicationManager();

        MicroBrokerAgentManager.stopStartupManager();
        
        removeSystemProperties();
    }
    
    private void stopObjectReferenceMarshalAgent()
    {
        IBaseMicroBrokerAgent agent;
        
        agent = getSecretMarshalAgent();
        
        if ( agent == null )
        {
            return;
        }
        
        // Clearing the field before stopping makes a repeated call return early instead of
        // stopping the same agent twice.
        setSecretMarshalAgent( null );
        
        try
        {
            agent.stop();
        }
        catch ( MqttException exception )
        {
            String error = exception.getMessage();

            // A failure to stop is logged through ErrorLogUtility, and the agent reference stays
            // cleared.
            ErrorLogUtility.logError( this, error, exception );
        }
    }
    
    private void unregisterTransformationFactory()
    {
        MicroBrokerSerializationService delegate;
        boolean marshalling;
        
        delegate = MicroBrokerSerializationManager.getInstance();
        
        marshalling = delegate.isMarshallingByReferenceAllowed();

        if ( marshalling == false )
        {
            return;
        }
        
        TransformationRegistryService registry =
            getTransformationRegistryService();
            
        TransformationFactory factory;
        
        // Uses the factory stored by registerTransformationFactory, and clears the field only
        // after unregistration succeeds.
        factory = getOutboundReferenceTransformationFactory();
        
        String message;
        
        try
        {
            registry.unregisterTransformationFactory( factory );
            
            setOutboundReferenceTransformationFactory( null );
        }
        catch ( RegistryException exception )
        {
            message = exception.getMessage();
            
            LogUtility.logError( this, message, exception );            
        }
    }
}
