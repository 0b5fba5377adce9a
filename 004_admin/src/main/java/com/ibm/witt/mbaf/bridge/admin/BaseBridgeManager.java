/*
 * Rebuilds the bridge from scratch each time it is started. startBridge takes the directory and
 * name from system properties, which default to the current directory and "Bridge". It deletes any
 * registered bridge of that name along with the matching directories, creates the bridge again
 * through the bound BridgeManager, rewrites the admin settings in its bridge.properties and then
 * turns automatic start on. bind must supply the BridgeManager before startBridge or stopBridge is
 * called, and unbind clears it. Failures during start are logged with localized messages, while
 * stopBridge lets its exception propagate.
 */
package com.ibm.witt.mbaf.bridge.admin;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.micro.bridge.management.BridgeManagementException;
import com.ibm.micro.bridge.management.BridgeManager;
import com.ibm.witt.mbaf.bridge.admin.nls.MessageFormatter;
import com.ibm.witt.mbaf.bridge.admin.nls.Messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;

public class BaseBridgeManager {
    /**
     * All four property values are read once, when the class is initialised, so setting these
     * system properties later does not change the directory, name or credentials used.
     */
    private static final String DIR_PROPERTY = "com.ibm.witt.mbaf.admin.bridge.dir";

    private static final String NAME_PROPERTY = "com.ibm.witt.mbaf.admin.bridge.name";

    private static final String DEFAULT_DIR = ".";

    private static final String USERNAME_PROPERTY = "com.ibm.witt.mbaf.admin.bridge.username";

    private static final String PASSWORD_PROPERTY = "com.ibm.witt.mbaf.admin.bridge.password";

    private static final String DEFAULT_NAME = "Bridge";

    private static final String DEFAULT_USERNAME = "Admin";

    private static final String DEFAULT_PASSWORD = "Admin";

    /**
     * If specified, the installation directory for the bridge.
     * 
     * If this key does not have a value, then it defaults to the current
     * directory.
     */
    private static final String DIR = System.getProperty(DIR_PROPERTY,
            DEFAULT_DIR);

    /**
     * If specified, the name of the bridge.
     * 
     * If the key does not specify a name, then it defaults to 'Bridge' (without
     * the quotes).
     */
    private static final String NAME = System.getProperty(NAME_PROPERTY,
            DEFAULT_NAME);

    /**
     * The user name and password that the bridge's admin connection uses. If these keys do not
     * have a value, then they default to 'Admin' (without the quotes).
     */
    private static final String USERNAME = System.getProperty(USERNAME_PROPERTY, DEFAULT_USERNAME);

    private static final String PASSWORD = System.getProperty(PASSWORD_PROPERTY, DEFAULT_PASSWORD);

    /**
     * These keys are resolved through Messages. A missing key comes back as the key wrapped in '!'
     * rather than failing.
     */
    private static final String DELETED_BRIDGE_KEY = "BaseBridgeManager.DeletedBridge";

    private static final String FAILED_TO_DELETE_BRIDGE_KEY = "BaseBridgeManager.FailedToDeleteBridge";

    private static final String FAILED_TO_START_BRIDGE_KEY = "BaseBridgeManager.FailedToStartBridge";

    /**
     * The resolved text becomes the header comment written at the top of the rewritten
     * bridge.properties.
     */
    private static final String UPDATED_BY_MBAF_BRIDGE_ADMIN_KEY = "BaseBridgeManager.UpdatedByMbafBridgeAdmin";

    private static final String BRIDGE_PROPERTIES_FILENAME = "bridge.properties";

    private static final String ID = "MBAF_Bridge_Admin";

    /**
     * This field is null until bind and again after unbind. getManager callers dereference it
     * without checking.
     */
    private BridgeManager manager;

    public void bind(BridgeManager manager) {
        setManager(manager);
    }

    /**
     * The directory is split into its last path element and its parent: for "./Bridge" the name is
     * "Bridge" and the parent is ".". The bridge is created with automatic start off, and
     * startBridge enables it only after the properties have been rewritten.
     */
    private void createBridge(File directory) throws BridgeManagementException {
        BridgeManager manager = getManager();
        String name = directory.getName();
        String parent = directory.getParent();
        boolean autoStart = false;
        manager.createBridge(name, parent, autoStart);

        //Update the bridge configuration properties
        updateConfigurationProperties(directory);
    }

    /**
     * Returns true when no bridge of this name is registered or when it was deleted. It returns
     * false only if the manager threw, and startBridge then gives up.
     */
    private boolean deleteBridge(File directory) {
        boolean deleted = true;
        String name = directory.getName();
        BridgeManager manager = getManager();
        boolean exists = manager.isBridgeCreated(name);

        if (exists) {
            try {
                manager.deleteBridge(name);
                String pattern = Messages.getString(DELETED_BRIDGE_KEY);

                String message = MessageFormatter.format(pattern, name);
                LogUtility.logDebug(ID, message);

                // The purge also matches the bridge's own directory, so the directory itself is
                // removed after the manager deletes the bridge.
                purgeArchivedBridges(directory);
            } catch (BridgeManagementException exception) {
                deleted = false;

                String pattern = Messages
                        .getString(FAILED_TO_DELETE_BRIDGE_KEY);

                String message = MessageFormatter.format(pattern, name);
                LogUtility.logError(ID, message);
            }
        }
        return deleted;
    }

    /**
     * Deletes depth first and returns true for a path that does not exist. The first failed child
     * stops the walk and leaves the remaining entries in place.
     */
    private boolean deleteFile(File file) {
        boolean result = true;
        boolean exists = file.exists();
        if (exists) {
            boolean isDirectory = file.isDirectory();
            if (isDirectory) {
                String[] filenames = file.list();
                int count = filenames.length;
                for (int i = 0; result && i < count; i++) {
                    String filename = filenames[i];
                    File child = new File(file, filename);
                    result = deleteFile(child);
                }
            }
            // A directory can only be deleted once it is empty, so it is attempted only after
            // every child has been removed.
            if (result) {
                result = file.delete();
            }
        }
        return result;
    }

    private BridgeManager getManager() {
        return manager;
    }

    /**
     * A missing file surfaces as an IOException to the caller. The stream is closed in finally
     * even when load fails.
     */
    private Properties loadProperties(File file) throws IOException {
        Properties properties = new Properties();
        InputStream inputStream = null;

        try {
            inputStream = new FileInputStream(file);
            properties.load(inputStream);
        } finally {
            if (null != inputStream) {
                inputStream.close();
            }
        }
        return properties;
    }

    /**
     * Only the directory and name are logged, never the username or password.
     */
    private void logProperties() {
        String dirProperty = DIR_PROPERTY + '=' + DIR;

        LogUtility.logDebug(ID, dirProperty);

        String nameProperty = NAME_PROPERTY + '=' + NAME;

        LogUtility.logDebug(ID, nameProperty);
    }

    private void purgeArchivedBridges(File directory) {
        String name = directory.getName();
        String parent = directory.getParent();
        File parentDirectory = new File(parent);
        String[] filenames = parentDirectory.list();
        int count = filenames.length;
        // With the name "Bridge", directories "Bridge" and "Bridge-2" match, but "BridgeX" and
        // plain files do not.
        String prefix = name + '-';

        for (int i = 0; i < count; i++) {
            String filename = filenames[i];
            File file = new File(parent, filename);
            boolean match = file.isDirectory()
                    && (filename.equals(name) || filename.startsWith(prefix));
            if (match) {
                deleteFile(file);
            }
        }
    }

    /**
     * The file is overwritten in full. Properties.store writes the header comment and a timestamp
     * line before the entries.
     */
    private void saveProperties(Properties properties, File file)
            throws IOException {
        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file);

            String comments = Messages.getString(UPDATED_BY_MBAF_BRIDGE_ADMIN_KEY);

            properties.store(outputStream, comments);
        } finally {
            if (null != outputStream) {
                outputStream.close();
            }
        }
    }

    private void setManager(BridgeManager manager) {
        this.manager = manager;
    }

    public void startBridge() {
        //Log, at the debug level, the properties that will be used.
        logProperties();

        File directory = new File(DIR, NAME);
        startBridge(directory);
    }

    /**
     * If deletion fails, nothing is recreated and the existing bridge is left as it was.
     */
    private void startBridge(File directory) {
        boolean deleted = deleteBridge(directory);
        if (!deleted) {
            return;
        }

        try {
            createBridge(directory);

            //Turn on automatic startup of the bridge.
            manager.setAutomaticStart(true);
        } catch (BridgeManagementException exception) {
            String pattern = Messages.getString(FAILED_TO_START_BRIDGE_KEY);

            // The File is passed as the argument, so the message shows its path.
            String message = MessageFormatter.format(pattern, directory);
            LogUtility.logError(ID, message, exception);
        }
    }

    /**
     * Stops by the configured name only and does not delete or reconfigure anything.
     */
    public void stopBridge() throws BridgeManagementException {
        BridgeManager manager = getManager();
        manager.stopBridge(NAME);
    }

    public void unbind() {
        setManager(null);
    }

    /**
     * Only these four keys are overwritten, and any other keys loaded from the file are kept. A
     * Properties object is accepted here because it is a Map.
     */
    private void updateAdminProperties(Map properties) {
        // Always use the local broker.

        properties.put("admin.connection", "localbroker");

        properties.put("admin.topic", "$SYS/bridge");

        properties.put("admin.username", USERNAME);

        properties.put("admin.password", PASSWORD);
    }

    /**
     * The file is read, modified and written back in that order. A failure at any step is logged
     * and the file may be left as it was.
     */
    private void updateConfigurationProperties(File directory) {
        File file = new File(directory, BRIDGE_PROPERTIES_FILENAME);

        try {
            Properties properties = loadProperties(file);
            updateConfigurationProperties(properties);
            saveProperties(properties, file);
        } catch (IOException exception) {
            String message = exception.getMessage();
            LogUtility.logError(ID, message, exception);
        }
    }

    private void updateConfigurationProperties(Map properties) {
        updateAdminProperties(properties);
    }
}
