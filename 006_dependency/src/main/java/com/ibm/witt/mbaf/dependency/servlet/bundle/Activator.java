package com.ibm.witt.mbaf.dependency.servlet.bundle;

import com.ibm.esc.oaf.base.framework.BaseBundleActivator;
import com.ibm.witt.mbaf.dependency.servlet.MicroBrokerDependencyServlet;
import com.ibm.witt.mbaf.service.MicroBrokerQueryService;

import org.osgi.service.http.HttpService;

/**
 * Represents the Micro Broker Dependency Servlet bundle activator in the Java VM.
 */
public class Activator extends BaseBundleActivator {

	/** The Micro Broker Dependency servlet. */
	private MicroBrokerDependencyServlet servlet;

	/**
	 * Constructor for <code>Activator</code>.
	 */
	public Activator() {
		// One servlet instance serves every activate and deactivate of this activator.
		setServlet(new MicroBrokerDependencyServlet());
	}

	/**
	 * Activates.
	 */
	protected void activate() {
		// Binding registers the servlet under its alias with the imported HTTP service.
		MicroBrokerDependencyServlet dependencyServlet = getServlet();
		MicroBrokerQueryService queryService = getMicroBrokerQueryService();
		HttpService httpService = getHttpService();
		dependencyServlet.bind(queryService, httpService);
	}

	/**
	 * Deactivates.
	 */
	protected void deactivate() {
		MicroBrokerDependencyServlet dependencyServlet = getServlet();
		// Unbinding unregisters the servlet and removes the status property if it added it.
		dependencyServlet.unbind();
	}

	/**
	 * Gets the HTTP service implementation.
	 * 
	 * @return the HTTP service implementation
	 */
	private HttpService getHttpService() {
		// The class name is the key passed to getImportedService.
		String className = HttpService.class.getName();
		Object service = getImportedService(className);
		// The cast throws ClassCastException if the imported object is not an HttpService.
		HttpService httpService = (HttpService) service;
		return httpService;
	}

	/**
	 * Gets the query service implementation.
	 * 
	 * @return the query service implementation
	 */
	private MicroBrokerQueryService getMicroBrokerQueryService() {
		// The query service is looked up by its SERVICE_NAME constant rather than by class name.
		String className = MicroBrokerQueryService.SERVICE_NAME;
		Object service = getImportedService(className);
		MicroBrokerQueryService queryService = (MicroBrokerQueryService) service;
		return queryService;
	}

	/**
	 * Gets the Micro Broker Dependency servlet.
	 * 
	 * @return the Micro Broker Dependency servlet
	 */
	private MicroBrokerDependencyServlet getServlet() {
		return servlet;
	}

	/**
	 * Sets the Micro Broker Dependency servlet.
	 * 
	 * @param dependencyServlet the Micro Broker Dependency servlet
	 */
	private void setServlet(MicroBrokerDependencyServlet dependencyServlet) {
		servlet = dependencyServlet;
	}
}
