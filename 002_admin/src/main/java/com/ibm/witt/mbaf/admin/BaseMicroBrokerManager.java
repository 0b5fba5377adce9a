/*
 * Creates, configures and starts one microbroker through a bound MicrobrokerManager, using
 * settings read once from system properties when the class loads. Callers must call bind before
 * startBroker or stopBroker, and unbind clears the manager again. Starting works only when the
 * manager reports no broker created. It then recursively deletes the broker directory DIR/NAME,
 * asks the manager to create the broker there without autostart, and rewrites the remote
 * connection and maximum message size entries in that directory's micro.cfg. Only after that does
 * it start the broker and turn automatic start on. Failures while starting are logged rather than
 * thrown, while stopBroker passes its ManagementException to the caller.
 */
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

public class BaseMicroBrokerManager
{
	private final static String DIR_PROPERTY = "com.ibm.witt.mbaf.admin.broker.dir";
	private final static String MAX_MESSAGE_SIZE_PROPERTY = "com.ibm.witt.mbaf.admin.broker.maxMessageSize";
	private final static String NAME_PROPERTY = "com.ibm.witt.mbaf.admin.broker.name";
	private final static String PERSISTENCE_PROPERTY = "com.ibm.witt.mbaf.admin.broker.persistence";
	private final static String REMOTE_PORT_PROPERTY = "com.ibm.witt.mbaf.admin.broker.remotePort";

	private final static String DEFAULT_DIR = ".";
	private final static String DEFAULT_MAX_MESSAGE_SIZE = "50kb";
	private final static String DEFAULT_NAME = "MicroBroker";
	private final static String DEFAULT_PERSISTENCE = "LoggingPersistence";
	private final static String DEFAULT_REMOTE_PORT = "1883";

	/**
	 * These are evaluated once, at class initialization, so later changes to the system properties
	 * have no effect. With none of them set, the broker directory is ./MicroBroker, listening on
	 * port 1883.
	 */
	private final static String DIR = System.getProperty(DIR_PROPERTY, DEFAULT_DIR);
	private final static String MAX_MESSAGE_SIZE = System.getProperty(MAX_MESSAGE_SIZE_PROPERTY, DEFAULT_MAX_MESSAGE_SIZE);
	private final static String NAME = System.getProperty(NAME_PROPERTY, DEFAULT_NAME);
	private final static String PERSISTENCE = System.getProperty(PERSISTENCE_PROPERTY, DEFAULT_PERSISTENCE);
	private final static String REMOTE_PORT = System.getProperty(REMOTE_PORT_PROPERTY, DEFAULT_REMOTE_PORT);

	/**
	 * Keys and values used inside the broker's micro.cfg file rather than system properties.
	 */
	private final static String REMOTE_CONNECTION_CONFIGURATION_KEY = "ServerSocket.1";
	private final static String REMOTE_CONNECTION_NAME_PREFIX = "MQTT-";
	private final static String REMOTE_NETWORK_ADDRESS = "ALL";
	private final static String REMOTE_PROTOCOL = "WMQTT";
	private final static String MAXIMUM_MESSAGE_SIZE_CONFIGURATION_KEY = "MaxMsgLength";

	private final static String BROKER_IS_ALREADY_STARTED_KEY = "BaseMicroBrokerManager.BrokerIsAlreadyStarted";
	private final static String DELETED_BROKER_KEY = "BaseMicroBrokerManager.DeletedBroker";
	private final static String FAILED_TO_DELETE_BROKER_KEY = "BaseMicroBrokerManager.FailedToDeleteBroker";
	private final static String FAILED_TO_START_BROKER_KEY = "BaseMicroBrokerManager.FailedToStartBroker";
	private final static String PROPERTY_NOT_FOUND_KEY = "BaseMicroBrokerManager.PropertyNotFound";
	private final static String UPDATED_BY_MBAF_ADMIN_KEY = "BaseMicroBrokerManager.UpdatedByMbafAdmin";

	private final static String CONFIGURATION_FILENAME = "micro.cfg";
	private final static char CONFIGURATION_TOKEN_SEPARATOR = ':';

	/**
	 * Set by bind and cleared by unbind; every broker operation goes through this reference.
	 */
	private MicrobrokerManager manager;

	/**
	 * Performs any processing required to bind the first microbroker manager.
	 */
	public void bind(MicrobrokerManager manager)
	{
		setManager(manager);
	}

	/**
	 * @param directory The directory to use as working directory for this
	 *  microbroker.
	 */
	private void createBroker(File directory) throws ManagementException
	{
		MicrobrokerManager manager = getManager();
		// The broker is named after the last path element and created in its parent directory;
		// with the defaults that gives name "MicroBroker" and parent ".".
		String name = directory.getName();
		String parent = directory.getParent();
		// Autostart stays off here so that startBroker enables it only after a successful
		// configure-and-start.
		boolean autoStart = false;
		manager.createBroker(name, PERSISTENCE, parent, autoStart);

		// Reads the micro.cfg that must exist in the new directory; if it cannot be read or
		// written, the IOException is only logged and startup continues.
		updateConfigurationProperties(directory);
	}

	/**
	 * Builds the remote connection spec, in the form
	 * protocol:address:port:name.
	 */
	private String createRemoteConnectionSpec()
	{
		// With the defaults this builds "WMQTT:ALL:1883:MQTT-1883", where the connection name
		// reuses the port.
		StringBuffer buffer = new StringBuffer(50);
		buffer.append(REMOTE_PROTOCOL);
		buffer.append(CONFIGURATION_TOKEN_SEPARATOR);
		buffer.append(REMOTE_NETWORK_ADDRESS);
		buffer.append(CONFIGURATION_TOKEN_SEPARATOR);
		buffer.append(REMOTE_PORT);
		buffer.append(CONFIGURATION_TOKEN_SEPARATOR);
		buffer.append(REMOTE_CONNECTION_NAME_PREFIX);
		buffer.append(REMOTE_PORT);
		String spec = buffer.toString();
		return spec;
	}

	/**
	 * @param directory The directory to be deleted.
	 * @return True if the broker is deleted.
	 */
	private boolean deleteBroker(File directory)
	{
		// Success is logged at debug level and failure at error level; the caller decides whether
		// to continue.
		boolean deleted = deleteFile(directory);

		if (deleted)
		{
			String pattern = Messages.getString(DELETED_BROKER_KEY);
			String message = MessageFormatter.format(pattern, directory);
			LogUtility.logDebug(message);
		}
		else
		{
			String pattern = Messages.getString(FAILED_TO_DELETE_BROKER_KEY);
			String message = MessageFormatter.format(pattern, directory);
			LogUtility.logError(message);
		}

		return deleted;
	}

	/**
	 * @param file The file to delete.
	 * @return True if the file is deleted.
	 */
	private boolean deleteFile(File file)
	{
		// A file that does not exist counts as deleted, so a first start on a fresh directory
		// returns true.
		boolean result = true;

		boolean exists = file.exists();

		if (exists)
		{
			boolean isDirectory = file.isDirectory();

			if (isDirectory)
			{
				String[] filenames = file.list();

				// The loop stops at the first child that cannot be deleted, leaving the remaining
				// children and the directory in place.
				for (int index = 0, count = filenames.length; result && index < count; index++)
				{
					String filename = filenames[index];
					File child = new File(file, filename);
					result = deleteFile(child);
				}
			}

			if (result)
			{
				result = file.delete();
			}
		}

		return result;
	}

	/**
	 * @return The microbroker manager.
	 */
	private MicrobrokerManager getManager()
	{
		return manager;
	}

	/**
	 * @param file The properties file to load.
	 */
	private Properties loadProperties(File file) throws IOException
	{
		Properties properties = new Properties();
		InputStream inputStream = null;

		try
		{
			// The finally block closes the stream even if loading fails; the IOException still
			// reaches the caller.
			inputStream = new FileInputStream(file);
			properties.load(inputStream);
		}
		finally
		{
			if (inputStream != null)
			{
				inputStream.close();
			}
		}

		return properties;
	}

	/**
	 * Logs all the properties that can be used to configure this java object.
	 */
	private void logProperties()
	{
		String id = "MBAF_Admin";
		LogUtility.logDebug(id, DIR_PROPERTY + "=" + DIR);
		LogUtility.logDebug(id, MAX_MESSAGE_SIZE_PROPERTY + "=" + MAX_MESSAGE_SIZE);
		LogUtility.logDebug(id, NAME_PROPERTY + "=" + NAME);
		LogUtility.logDebug(id, PERSISTENCE_PROPERTY + "=" + PERSISTENCE);
		LogUtility.logDebug(id, REMOTE_PORT_PROPERTY + "=" + REMOTE_PORT);
	}

	/**
	 * @param key The key for the property which was not found.
	 */
	private void logPropertyNotFoundError(String key)
	{
		String pattern = Messages.getString(PROPERTY_NOT_FOUND_KEY);
		String message = MessageFormatter.format(pattern, key);
		LogUtility.logError(this, message);
	}

	/**
	 * @param properties The Java properties object to save.
	 * @param file The file to save the properties to.
	 */
	private void saveProperties(Properties properties, File file) throws IOException
	{
		OutputStream outputStream = null;

		try
		{
			// Truncates and rewrites the whole file; comments and entry order from the loaded file
			// are not kept, and the stored header comes from the message bundle.
			outputStream = new FileOutputStream(file);
			String message = Messages.getString(UPDATED_BY_MBAF_ADMIN_KEY);
			properties.store(outputStream, message);
		}
		finally
		{
			if (outputStream != null)
			{
				outputStream.close();
			}
		}
	}

	/**
	 * @param manager The microbroker manager to use.
	 */
	private void setManager(MicrobrokerManager manager)
	{
		this.manager = manager;
	}

	/**
	 * Creates and starts the microbroker.
	 */
	public void startBroker()
	{
		logProperties();
		File file = new File(DIR, NAME);
		startBroker(file);
	}

	private void startBroker(File directory)
	{
		MicrobrokerManager manager = getManager();

		// Only when no broker exists does it wipe, recreate and start; otherwise it logs that the
		// broker is already started and changes nothing.
		boolean created = manager.isBrokerCreated();

		if (!created)
		{
			// The old directory is removed first so the broker is created from scratch; if removal
			// fails, nothing is created or started.
			boolean deleted = deleteBroker(directory);

			if (deleted)
			{
				try
				{
					createBroker(directory);
					String name = directory.getName();
					// The broker is started by directory name, which equals NAME when called from
					// the public startBroker.
					manager.startBroker(name);
					manager.setAutomaticStart(true);
				}
				catch (ManagementException exception)
				{
					String pattern = Messages.getString(FAILED_TO_START_BROKER_KEY);
					String message = MessageFormatter.format(pattern, directory);
					LogUtility.logError(message);
				}
			}
		}
		else
		{
			String pattern = Messages.getString(BROKER_IS_ALREADY_STARTED_KEY);
			String message = MessageFormatter.format(pattern, directory);
			LogUtility.logError(message);
		}
	}

	/**
	 * Stops the microbroker.
	 */
	public void stopBroker() throws ManagementException
	{
		MicrobrokerManager manager = getManager();
		// Stops the broker by NAME; this requires a bound manager, and a ManagementException
		// propagates to the caller.
		manager.stopBroker(NAME);
	}

	/**
	 * Performs any processing required to unbind the first microbroker
	 * manager.
	 */
	public void unbind()
	{
		setManager(null);
	}

	/**
	 * @param directory The broker directory containing the configuration
	 *  properties.
	 */
	private void updateConfigurationProperties(File directory)
	{
		File file = new File (directory, CONFIGURATION_FILENAME);

		try
		{
			Properties properties = loadProperties(file);
			updateConfigurationProperties(properties);
			saveProperties(properties, file);
		}
		catch (IOException exception)
		{
			String message = exception.getMessage();
			LogUtility.logError(this, message, exception);
		}
	}

	private void updateConfigurationProperties(Properties properties)
	{
		// Each update edits the loaded properties in memory; the caller saves them afterwards.
		updateRemoteConnectionSpec(properties);
		updateMaximumMessageSize(properties);
	}

	private void updateMaximumMessageSize(Properties properties)
	{
		// A missing key is logged and not added. A differing value is overwritten: for example, a
		// file holding "100kb" becomes "50kb" under the defaults.
		String size = properties.getProperty(MAXIMUM_MESSAGE_SIZE_CONFIGURATION_KEY);

		if (size != null)
		{
			boolean update = !MAX_MESSAGE_SIZE.equals(size);

			if (update)
			{
				properties.put(MAXIMUM_MESSAGE_SIZE_CONFIGURATION_KEY, MAX_MESSAGE_SIZE);
			}
		}
		else
		{
			logPropertyNotFoundError(MAXIMUM_MESSAGE_SIZE_CONFIGURATION_KEY);
		}
	}

	private void updateRemoteConnectionSpec(Properties properties)
	{
		String remoteConnection = properties.getProperty(REMOTE_CONNECTION_CONFIGURATION_KEY);

		// A missing key is logged and not added; a present value that is not equal to the
		// REMOTE_PORT string is replaced with the full spec.
		if (remoteConnection != null)
		{
			boolean update = !REMOTE_PORT.equals(remoteConnection);

			if (update)
			{
				String remoteConnectionSpec = createRemoteConnectionSpec();
				properties.put(REMOTE_CONNECTION_CONFIGURATION_KEY, remoteConnectionSpec);
			}
		}
		else
		{
			logPropertyNotFoundError(REMOTE_CONNECTION_CONFIGURATION_KEY);
		}
	}
}
