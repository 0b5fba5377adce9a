package com.ibm.witt.mbaf.admin;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.micro.management.ManagementException;
import com.ibm.micro.management.MicrobrokerManager;
import com.ibm.witt.mbaf.admin.nls.MessageFormatter;
import com.ibm.witt.mbaf.admin.nls.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Manages one microbroker through a bound MicrobrokerManager. Directory, name, size, persistence
 * and port are read from system properties once, at class load, so changing them later has no
 * effect.
 */
public class BaseMicroBrokerManager {

    /**
     * The broker directory property name. This defaults to ".".
     */
    private static final String DIR_PROPERTY
    = "com.ibm.witt.mbaf.admin.broker.dir"; //$NON-NLS-1$

    /**
     * The broker maximum message length property name. This defaults to
     * "50kb".
     */
    private static final String MAX_MESSAGE_SIZE_PROPERTY
    = "com.ibm.witt.mbaf.admin.broker.maxMessageSize"; //$NON-NLS-1$

    /**
     * The broker name property name. This defaults to "MicroBroker".
     */
    private static final String NAME_PROPERTY
    = "com.ibm.witt.mbaf.admin.broker.name"; //$NON-NLS-1$

    /**
     * The broker persistence property name. This defaults to
     * "LoggingPersistence".
     */
    private static final String PERSISTENCE_PROPERTY
    = "com.ibm.witt.mbaf.admin.broker.persistence"; //$NON-NLS-1$

    /**
     * The broker remote port property name. This defaults to "1883".
     */
    private static final String REMOTE_PORT_PROPERTY = "com.ibm.witt.mbaf.admin.broker.remotePort"; //$NON-NLS-1$

    /**
     * The default broker directory for new brokers.
     */
    private static final String DEFAULT_DIR = "."; //$NON-NLS-1$

    /**
     * The default maximum message length for new brokers.
     */
    private static final String DEFAULT_MAX_MESSAGE_SIZE = "50kb"; //$NON-NLS-1$

    /**
     * The default broker name.
     */
    private static final String DEFAULT_NAME = "MicroBroker"; //$NON-NLS-1$

    /**
     * The default broker persistence.
     */
    private static final String DEFAULT_PERSISTENCE = "LoggingPersistence"; //$NON-NLS-1$

    /**
     * The default remote port for the broker network connection.
     */
    private static final String DEFAULT_REMOTE_PORT = "1883"; //$NON-NLS-1$

    /**
     * The broker directory. The broker itself is located in a
     * subdirectory of this directory named after the broker.
     */
    private static final String DIR = System.getProperty(
            DIR_PROPERTY, DEFAULT_DIR);

    /**
     * The maximum message length for the embedded broker.
     */
    private static final String MAX_MESSAGE_SIZE = System.getProperty(
            MAX_MESSAGE_SIZE_PROPERTY, DEFAULT_MAX_MESSAGE_SIZE);

    /**
     * The broker name.
     */
    private static final String NAME = System.getProperty(NAME_PROPERTY,
            DEFAULT_NAME);

    /**
     * The broker persistence implementation.
     */
    private static final String PERSISTENCE = System.getProperty(
            PERSISTENCE_PROPERTY, DEFAULT_PERSISTENCE);

    /**
     * The remote port for the broker network connection.
     */
    private static final String REMOTE_PORT = System.getProperty(
            REMOTE_PORT_PROPERTY, DEFAULT_REMOTE_PORT);

    /**
     * The remote connection configuration key.
     */
    private static final String REMOTE_CONNECTION_CONFIGURATION_KEY
    = "ServerSocket.1"; //$NON-NLS-1$

    /**
     * The remote connection name prefix.
     * 
     * The full connection name is always associated with the numeric
     * port.
     */
    private static final String REMOTE_CONNECTION_NAME_PREFIX
    = "MQTT-"; //$NON-NLS-1$

    /**
     * The remote network address for the broker connection.
     */
    private static final String REMOTE_NETWORK_ADDRESS
    = "ALL"; //$NON-NLS-1$

    /**
     * The remote protocol used when configuring the broker.
     */
    private static final String REMOTE_PROTOCOL
    = "WMQTT"; //$NON-NLS-1$

    /**
     * The maximum message length configuration key.
     */
    private static final String MAXIMUM_MESSAGE_SIZE_CONFIGURATION_KEY
    = "MaxMsgLength"; //$NON-NLS-1$

    /**
     * The message key used to indicate that the microbroker was already
     * started.
     */
    private static final String BROKER_IS_ALREADY_STARTED_KEY
    = "BaseMicroBrokerManager.BrokerIsAlreadyStarted"; //$NON-NLS-1$

    /**
     * The message key used to indicate that the microbroker was deleted.
     */
    private static final String DELETED_BROKER_KEY
    = "BaseMicroBrokerManager.DeletedBroker"; //$NON-NLS-1$

    /**
     * The message key used to indicate that the microbroker could not be
     * deleted.
     */
    private static final String FAILED_TO_DELETE_BROKER_KEY
    = "BaseMicroBrokerManager.FailedToDeleteBroker"; //$NON-NLS-1$

    /**
     * The message key used to indicate that the microbroker could not
     * be started.
     */
    private static final String FAILED_TO_START_BROKER_KEY
    = "BaseMicroBrokerManager.FailedToStartBroker"; //$NON-NLS-1$

    /**
     * The message key used to indicate that a specific property was not
     * found.
     */
    private static final String PROPERTY_NOT_FOUND_KEY
    = "BaseMicroBrokerManager.PropertyNotFound"; //$NON-NLS-1$

    /**
     * The message key used to indicate that a properties file has been
     * updated by the MBAF admin.
     */
    private static final String UPDATED_BY_MBAF_ADMIN_KEY
    = "BaseMicroBrokerManager.UpdatedByMbafAdmin"; //$NON-NLS-1$

    /**
     * The file name used to store broker properties.
     */
    private static final String CONFIGURATION_FILENAME
    = "micro.cfg"; //$NON-NLS-1$

    /**
     * The separator character used to separate multiple tokens inside a
     * single configuration property.
     */
    private static final char CONFIGURATION_TOKEN_SEPARATOR
    = ':';

    /**
     * Set by bind and cleared by unbind. It must be bound before startBroker or stopBroker is
     * called.
     */
    private MicrobrokerManager manager;

    public void bind(MicrobrokerManager manager) {

        setManager(manager);
    }

    /**
     * The directory name becomes the broker name and its parent the location. With the defaults,
     * "./MicroBroker" gives name "MicroBroker" and parent ".". The broker is created with
     * automatic start off. micro.cfg, which the manager writes inside the new directory, is then
     * rewritten.
     */
    private void createBroker(File directory)
            throws ManagementException {

        final MicrobrokerManager manager = getManager();
        final String name = directory.getName();
        final String parent = directory.getParent();
        final boolean autoStart = false;
        manager.createBroker(name, PERSISTENCE, parent, autoStart);

        updateConfigurationProperties(directory);
    }

    /**
     * With the defaults this yields "WMQTT:ALL:1883:MQTT-1883". The port appears twice, once as
     * the port and once in the connection name. The capacity of 50 is only an initial size.
     */
    private String createRemoteConnectionSpec() {

        final StringBuffer buffer = new StringBuffer(50);
        buffer.append(REMOTE_PROTOCOL);
        buffer.append(CONFIGURATION_TOKEN_SEPARATOR);
        buffer.append(REMOTE_NETWORK_ADDRESS);
        buffer.append(CONFIGURATION_TOKEN_SEPARATOR);
        buffer.append(REMOTE_PORT);
        buffer.append(CONFIGURATION_TOKEN_SEPARATOR);
        buffer.append(REMOTE_CONNECTION_NAME_PREFIX);
        buffer.append(REMOTE_PORT);

        final String spec = buffer.toString();
        return spec;
    }

    /**
     * Recursively removes the broker directory. A directory that does not exist reports success.
     */
    private boolean deleteBroker(File directory) {

        final boolean deleted = deleteFile(directory);
        if (deleted) {
            final String pattern = Messages.getString(DELETED_BROKER_KEY);
            final String message = MessageFormatter.format(pattern,
                    directory);
            LogUtility.logDebug(message);
        }
        else {
            final String pattern = Messages.getString(
                    FAILED_TO_DELETE_BROKER_KEY);
            final String message = MessageFormatter.format(pattern,
                    directory);
            LogUtility.logError(message);
        }
        return deleted;
    }

    /**
     * Depth first: children go before their directory, since File.delete fails on a non-empty
     * directory. A missing file counts as deleted. The first failure stops the walk, so later
     * siblings stay on disk.
     */
    private boolean deleteFile(File file) {

        boolean result = true;
        final boolean exists = file.exists();
        if (exists) {
            final boolean isDirectory = file.isDirectory();
            if (isDirectory) {
                final String[] filenames = file.list();
                final int count = filenames.length;
                for (int i = 0; result && i < count; i++) {
                    final String filename = filenames[i];
                    final File child = new File(file, filename);
                    result = deleteFile(child);
                }
            }
            if (result) {
                result = file.delete();
            }
        }
        return result;
    }

    private MicrobrokerManager getManager() {

        return manager;
    }

    /**
     * The stream is closed in the finally block even when load throws. A missing file surfaces as
     * FileNotFoundException.
     */
    private Properties loadProperties(File file)
            throws IOException {

        final Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            properties.load(inputStream);
        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return properties;
    }

    /**
     * Logs the effective values, after defaults have been applied.
     */
    private void logProperties() {

        final String id = "MBAF_Admin";
        LogUtility.logDebug(id, new StringBuffer(
                DIR_PROPERTY).append('=')
                        .append(DIR)
                        .toString());
        LogUtility.logDebug(id, new StringBuffer(
                MAX_MESSAGE_SIZE_PROPERTY).append('=')
                        .append(MAX_MESSAGE_SIZE)
                        .toString());
        LogUtility.logDebug(id, new StringBuffer(
                NAME_PROPERTY).append('=')
                        .append(NAME)
                        .toString());
        LogUtility.logDebug(id, new StringBuffer(
                PERSISTENCE_PROPERTY).append('=')
                        .append(PERSISTENCE)
                        .toString());
        LogUtility.logDebug(id, new StringBuffer(
                REMOTE_PORT_PROPERTY).append('=')
                        .append(REMOTE_PORT)
                        .toString());
    }

    private void logPropertyNotFoundError(String key) {

        final String pattern =
        Messages.getString(PROPERTY_NOT_FOUND_KEY);
        final String message = MessageFormatter.format(pattern, key);
        LogUtility.logError(this, message);
    }

    /**
     * Overwrites the whole file. Properties.store writes the message and a timestamp as comment
     * lines, so earlier comments and key order are not preserved.
     */
    private void saveProperties(Properties properties,
            File file) throws IOException {

        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            final String message
            = Messages.getString(UPDATED_BY_MBAF_ADMIN_KEY);
            properties.store(outputStream, message);
        }
        finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    private void setManager(MicrobrokerManager manager) {

        this.manager = manager;
    }

    public void startBroker() {

        logProperties();

        // The broker lives in a subdirectory of DIR named NAME.
        final File directory = new File(DIR, NAME);
        startBroker(directory);
    }

    /**
     * Runs only when the manager reports no broker created. Any leftover directory is wiped first
     * so creation starts from nothing. If that wipe fails, nothing is created. If the broker
     * already exists, its directory is kept untouched and only an error is logged.
     */
    private void startBroker(File directory) {

        final MicrobrokerManager manager = getManager();
        final boolean created = manager.isBrokerCreated();
        if (!created) {
            final boolean deleted = deleteBroker(directory);
            if (!deleted) {
                return;
            }

            try {
                createBroker(directory);
                // Reached whenever manager.createBroker succeeds, even if the micro.cfg update
                // failed, because createBroker only logs that failure.
                manager.setAutomaticStart(true);
            }
            catch (ManagementException exception) {
                final String pattern = Messages.getString(
                        FAILED_TO_START_BROKER_KEY);
                final String message = MessageFormatter.format(pattern,
                        directory);
                LogUtility.logError(message);
            }
        }
        else {
            final String pattern = Messages.getString(
                    BROKER_IS_ALREADY_STARTED_KEY);
            final String message = MessageFormatter.format(pattern,
                    directory);
            LogUtility.logError(message);
        }
    }

    /**
     * ManagementException from the manager propagates to the caller.
     */
    public void stopBroker() throws ManagementException {

        final MicrobrokerManager manager = getManager();
        manager.stopBroker(NAME);
    }

    public void unbind() {

        setManager(null);
    }

    /**
     * Read, modify, write on micro.cfg. If loading fails, nothing is written. I/O errors are
     * logged, not thrown, so broker creation still succeeds.
     */
    private void updateConfigurationProperties(File directory) {

        final File file = new File(directory, CONFIGURATION_FILENAME);
        try {
            final Properties properties = loadProperties(file);
            updateConfigurationProperties(properties);
            saveProperties(properties, file);
        }
        catch (IOException exception) {
            final String message = exception.getMessage();
            LogUtility.logError(this, message, exception);
        }
    }

    /**
     * Both edits go into the same Properties object before the single save in the caller.
     */
    private void updateConfigurationProperties(Properties properties) {

        updateRemoteConnectionSpec(properties);

        // set the maximum message length
        updateMaximumMessageSize(properties);
    }

    /**
     * Only an existing MaxMsgLength entry is replaced; a missing one is logged, not added. The
     * comparison is exact, so "50KB" against "50kb" is rewritten.
     */
    private void updateMaximumMessageSize(Properties properties) {

        final String size = properties.getProperty(
                MAXIMUM_MESSAGE_SIZE_CONFIGURATION_KEY);
        if (size != null) {
            final boolean update = !MAX_MESSAGE_SIZE.equals(size);
            if (!update) {
                return;
            }

            properties.put(
                    MAXIMUM_MESSAGE_SIZE_CONFIGURATION_KEY,
                    MAX_MESSAGE_SIZE);
        }
        else {
            logPropertyNotFoundError(
                    MAXIMUM_MESSAGE_SIZE_CONFIGURATION_KEY);
        }
    }

    /**
     * The stored value is compared whole with REMOTE_PORT. When they differ, the entry is replaced
     * by the full spec from createRemoteConnectionSpec. A missing key is logged, not added.
     */
    private void updateRemoteConnectionSpec(Properties properties) {

        final String remoteConnection = properties.getProperty(
                REMOTE_CONNECTION_CONFIGURATION_KEY);
        if (remoteConnection != null) {
            final boolean update = !REMOTE_PORT.equals(
                    remoteConnection);
            if (!update) {
                return;
            }

            final String remoteConnectionSpec =
                    createRemoteConnectionSpec();
            properties.put(REMOTE_CONNECTION_CONFIGURATION_KEY,
                    remoteConnectionSpec);
        }
        else {
            logPropertyNotFoundError(
                    REMOTE_CONNECTION_CONFIGURATION_KEY);
        }
    }
}
