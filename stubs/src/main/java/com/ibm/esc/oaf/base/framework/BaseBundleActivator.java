/*
 * Stand-in for the application-framework base's bundle activator, which is not to be had. On
 * bundle start it calls start(), then tracks every service named in the manifest's Import-Service
 * header; once all are present it calls createExportedServices(), registers the services given to
 * addExportedService() and calls activate(). When an import goes away, or on bundle stop, it calls
 * deactivate() and destroyExportedServices(), which still see every import, unregisters the exports
 * and only then drops the import; on bundle stop, stop().
 */
package com.ibm.esc.oaf.base.framework;

import com.ibm.esc.oaf.base.util.LogUtility;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BaseBundleActivator implements BundleActivator {
	private static final String IMPORT_SERVICE_HEADER = "Import-Service";

	private BundleContext bundleContext;

	private final List<String> importNames = new ArrayList<>();

	private final Map<String, Object> importedServices = new ConcurrentHashMap<>();

	private final Map<String, Object> exportedServices = new LinkedHashMap<>();

	private final List<ServiceRegistration<?>> registrations = new ArrayList<>();

	private final List<ServiceTracker<Object, Object>> trackers = new ArrayList<>();

	private boolean active;

	public final void start(BundleContext context) throws Exception {
		bundleContext = context;
		start();
		String header = context.getBundle().getHeaders().get(IMPORT_SERVICE_HEADER);
		if (header != null) {
			for (String entry : header.split(",")) {
				String name = entry.split(";")[0].trim();
				if (!name.isEmpty()) {
					importNames.add(name);
				}
			}
		}
		for (String name : importNames) {
			ServiceTracker<Object, Object> tracker = new ServiceTracker<>(context, name, createCustomizer(name));
			trackers.add(tracker);
			tracker.open();
		}
		activateWhenReady();
	}

	public final void stop(BundleContext context) throws Exception {
		for (ServiceTracker<Object, Object> tracker : trackers) {
			tracker.close();
		}
		trackers.clear();
		deactivateIfActive();
		importNames.clear();
		stop();
		bundleContext = null;
	}

	private ServiceTrackerCustomizer<Object, Object> createCustomizer(String name) {
		return new ServiceTrackerCustomizer<Object, Object>() {
			public Object addingService(ServiceReference<Object> reference) {
				Object service = bundleContext.getService(reference);
				if (importedServices.putIfAbsent(name, service) == null) {
					activateWhenReady();
				}
				return service;
			}

			public void modifiedService(ServiceReference<Object> reference, Object service) {
			}

			public void removedService(ServiceReference<Object> reference, Object service) {
				if (importedServices.get(name) == service) {
					deactivateIfActive();
					importedServices.remove(name, service);
				}
			}
		};
	}

	private synchronized void activateWhenReady() {
		if (active || importedServices.size() < importNames.size()) {
			return;
		}
		active = true;
		try {
			createExportedServices();
			exportedServices.forEach((name, service) -> registrations.add(bundleContext.registerService(name, service, null)));
			activate();
		} catch (RuntimeException exception) {
			LogUtility.logError(this, exception.toString(), exception);
		}
	}

	private synchronized void deactivateIfActive() {
		if (!active) {
			return;
		}
		active = false;
		try {
			deactivate();
			destroyExportedServices();
		} finally {
			for (ServiceRegistration<?> registration : registrations) {
				registration.unregister();
			}
			registrations.clear();
			exportedServices.clear();
		}
	}

	protected void start() throws Exception {
	}

	protected void stop() throws Exception {
	}

	protected void activate() {
	}

	protected void deactivate() {
	}

	protected void createExportedServices() {
	}

	protected void destroyExportedServices() {
	}

	protected final void addExportedService(String name, Object service) {
		exportedServices.put(name, service);
	}

	protected final Object getImportedService(String name) {
		return importedServices.get(name);
	}

	private String getPropertiesFilename() {
		return bundleContext.getBundle().getSymbolicName() + ".properties";
	}

	protected Properties getProperties() {
		Properties properties = new Properties();
		String filename = getPropertiesFilename();
		try (InputStream stream = getPropertiesInputStream()) {
			if (stream == null) {
				handleFailedToFindProperties(filename);
			} else {
				properties.load(stream);
			}
		} catch (IOException exception) {
			LogUtility.logError(this, exception.toString(), exception);
		}
		return properties;
	}

	protected InputStream getPropertiesInputStream() throws IOException {
		return getFilePropertiesInputStream();
	}

	protected final InputStream getFilePropertiesInputStream() throws IOException {
		File file = new File(getPropertiesFilename());
		return file.isFile() ? new FileInputStream(file) : null;
	}

	protected void handleFailedToFindProperties(String filename) {
		LogUtility.logDebug(this, "No properties file " + filename);
	}
}
