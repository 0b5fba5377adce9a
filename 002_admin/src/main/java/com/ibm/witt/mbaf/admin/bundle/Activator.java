/*
 * A bundle activator that, on start, copies entries from the bundle's properties file into the
 * system properties, but only for keys not already set, and on stop removes exactly those keys. On
 * activate it creates a BaseMicroBrokerManager, binds the imported MicrobrokerManager service and
 * starts the broker, and on deactivate it unbinds the manager and drops it. BaseMicroBrokerManager
 * reads its settings from system properties when its class is initialized, so the entries added by
 * start must be present before that class first loads.
 */
package com.ibm.witt.mbaf.admin.bundle;

import com.ibm.esc.oaf.base.framework.BaseBundleActivator;
import com.ibm.micro.management.MicrobrokerManager;
import com.ibm.witt.mbaf.admin.BaseMicroBrokerManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

public class Activator extends BaseBundleActivator
{
	private BaseMicroBrokerManager model;

	/**
	 * Cached copy of the bundle's properties, loaded lazily and cleared on stop so the next start
	 * reloads the file.
	 */
	private Properties properties;

	/**
	 * @see com.ibm.esc.oaf.base.framework.BaseBundleActivator
	 */
	protected void activate()
	{
		BaseMicroBrokerManager model = new BaseMicroBrokerManager();
		setModel(model);

		MicrobrokerManager manager = getMicrobrokerManager();
		model.bind(manager);

		model.startBroker();
	}

	private void addSystemProperties()
	{
		Properties properties = getProperties();

		boolean empty = properties.isEmpty();

		if (!empty)
		{
			Enumeration keys = properties.propertyNames();
			Map sysProps = System.getProperties();

			while (keys.hasMoreElements())
			{
				String key = (String) keys.nextElement();
				String value = properties.getProperty(key);
				// Existing system values win over the bundle file.
				boolean exists = sysProps.containsKey(key);

				if (!exists)
				{
					sysProps.put(key, value);
				}
				else
				{
					// The bundle value is dropped, so that stop leaves this property alone.
					properties.remove(key);
				}
			}
		}
	}

	/**
	 * @see com.ibm.esc.oaf.base.framework.BaseBundleActivator
	 */
	protected void deactivate()
	{
		BaseMicroBrokerManager model = getModel();
		model.unbind();
		setModel(null);
	}

	private MicrobrokerManager getMicrobrokerManager()
	{
		return (MicrobrokerManager) getImportedService(MicrobrokerManager.class.getName());
	}

	private BaseMicroBrokerManager getModel()
	{
		return model;
	}

	/**
	 * @see com.ibm.esc.oaf.base.framework.BaseBundleActivator
	 */
	protected Properties getProperties()
	{
		// The lock makes sure only one thread loads and caches the bundle properties.
		synchronized (this)
		{
			if (this.properties == null)
			{
				Properties properties = super.getProperties();
				setProperties(properties);
			}
		}

		return this.properties;
	}

	/**
	 * @see com.ibm.esc.oaf.base.framework.BaseBundleActivator
	 */
	protected InputStream getPropertiesInputStream() throws IOException
	{
		// The bundle's properties are read from a file.
		return getFilePropertiesInputStream();
	}

	/**
	 * @see com.ibm.esc.oaf.base.framework.BaseBundleActivator
	 */
	protected void handleFailedToFindProperties(String filename)
	{
	}

	/**
	 * @see com.ibm.esc.oaf.base.framework.BaseBundleActivator
	 */
	protected boolean isTransient()
	{
		return true;
	}

	private void removeSystemProperties()
	{
		Properties properties = getProperties();

		boolean empty = properties.isEmpty();

		if (!empty)
		{
			Enumeration keys = properties.propertyNames();
			Map sysProps = System.getProperties();

			while (keys.hasMoreElements())
			{
				Object key = keys.nextElement();
				// Every key that start added from the bundle file is removed; keys that were set
				// before start were dropped from the file's properties then.
				sysProps.remove(key);
			}
		}

		// Clears the cache so a later start reads the file afresh instead of reusing the pruned
		// set.
		setProperties(null);
	}

	private void setModel(BaseMicroBrokerManager model)
	{
		this.model = model;
	}

	private void setProperties(Properties properties)
	{
		this.properties = properties;
	}

	/**
	 * @see com.ibm.esc.oaf.base.framework.BaseBundleActivator
	 */
	protected void start() throws Exception
	{
		addSystemProperties();
	}

	/**
	 * @see com.ibm.esc.oaf.base.framework.BaseBundleActivator
	 */
	protected void stop()
	{
		removeSystemProperties();
	}
}
