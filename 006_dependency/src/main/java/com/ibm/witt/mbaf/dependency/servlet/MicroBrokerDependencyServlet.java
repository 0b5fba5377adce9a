package com.ibm.witt.mbaf.dependency.servlet;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.witt.mbaf.dependency.nls.MessageFormatter;
import com.ibm.witt.mbaf.dependency.nls.Messages;
import com.ibm.witt.mbaf.service.MicroBrokerQueryService;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * Represents the implementation of the servlet user interface for 
 * displaying data about who is using MicroBrokers in the Java VM.
 */
public class MicroBrokerDependencyServlet extends HttpServlet {

	/** The alias under which this servlet will be registered. */
	public static final String SERVLET_ALIAS = "/mbdep"; //$NON-NLS-1$

	/** The query manager status property. */
	private static final String QUERY_MANAGER_STATUS_PROPERTY = "com.ibm.witt.mbaf.querymgr.status"; //$NON-NLS-1$

	/** The resource key of the "registered servlet" message. */
	private static final String REGISTERED_SERVLET_KEY = "MicroBrokerDependencyServlet.RegisteredServlet"; //$NON-NLS-1$

	/** The model of this servlet. */
	private MicroBrokerQueryService model;

	/** Tracks whether or not the query manager status property was added. */
	private boolean propertyAdded;

	/** The HTTP service. */
	private HttpService server;

	/**
	 * Adds the query manager status property to the system properties.
	 */
	private void addQueryManagerStatusProperty() {
		// The property is set only if absent, and only then recorded as added. An existing value
		// belongs to someone else and is left in place.
		Properties systemProperties = System.getProperties();
		String queryManagerStatus = systemProperties.getProperty(QUERY_MANAGER_STATUS_PROPERTY);
		if (queryManagerStatus != null) {
			return;
		}
		String status = String.valueOf(true);
		// The value stored is the string "true".
		systemProperties.put(QUERY_MANAGER_STATUS_PROPERTY, status);
		setPropertyAdded(true);
	}

	/**
	 * Binds the query service.
	 * 
	 * @param queryService the query service to bind
	 * @param httpService the HTTP service to bind
	 */
	public void bind(MicroBrokerQueryService queryService, HttpService httpService) {
		// The model and server must be set before register, which reads the server. Registration
		// makes doGet reachable, and doGet reads the model.
		setModel(queryService);
		setServer(httpService);
		// Clears any earlier ownership so that only an add done in this bind is later undone.
		setPropertyAdded(false);
		register();
	}

	/**
	 * Handles an HTTP GET request.
	 * 
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 * 
	 * @param request the HTTP servlet request
	 * @param response the HTTP servlet response
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		MicroBrokerQueryService queryService = getModel();
		// A new processor is built for each request around the current model.
		MicroBrokerDependencyHttpProcessor processor = new MicroBrokerDependencyHttpProcessor(queryService);
		processor.process(request, response);
	}

	/**
	 * Gets the query service.
	 * 
	 * @return the query service
	 */
	private MicroBrokerQueryService getModel() {
		return model;
	}

	/**
	 * Gets whether or not the property was added.
	 * 
	 * @return <code>true</code> if the property was added, <code>false</code> otherwise
	 */
	private boolean getPropertyAdded() {
		return propertyAdded;
	}

	/**
	 * Gets the HTTP service.
	 * 
	 * @return the HTTP service
	 */
	private HttpService getServer() {
		return server;
	}

	/**
	 * Makes this servlet available with an HTTP service.
	 */
	private void register() {
		// The property is added before registration is attempted. If registration fails, it is
		// removed again and the server is dropped, so that unbind has nothing to unregister.
		addQueryManagerStatusProperty();
		HttpService httpService = getServer();
		try {
			httpService.registerServlet(SERVLET_ALIAS, this, null, null);
			String registeredServletMessage = Messages.getString(REGISTERED_SERVLET_KEY);
			String logMessage = MessageFormatter.format(registeredServletMessage, SERVLET_ALIAS);
			LogUtility.logInfo(this, logMessage);
			return;
		} catch (ServletException e) {
			e.printStackTrace();
		} catch (NamespaceException e) {
			e.printStackTrace();
		}
		removeQueryManagerStatusProperty();
		setServer(null);
	}

	/**
	 * Removes the query manager status property.
	 */
	private void removeQueryManagerStatusProperty() {
		// Removes the property only if this instance added it, so a value set elsewhere survives
		// unbind.
		boolean propertyAdded = getPropertyAdded();
		if (!propertyAdded) {
			return;
		}
		Properties systemProperties = System.getProperties();
		systemProperties.remove(QUERY_MANAGER_STATUS_PROPERTY);
		setPropertyAdded(false);
	}

	/**
	 * Sets the query service.
	 * 
	 * @param queryService the query service to set
	 */
	private void setModel(MicroBrokerQueryService queryService) {
		model = queryService;
	}

	/**
	 * Sets whether or not the property was added.
	 * 
	 * @param added <code>true</code> if the property was added, <code>false</code> otherwise
	 */
	private void setPropertyAdded(boolean added) {
		propertyAdded = added;
	}

	/**
	 * Sets the HTTP service.
	 * 
	 * @param httpService the HTTP service to set
	 */
	private void setServer(HttpService httpService) {
		server = httpService;
	}

	/**
	 * Unbinds the query service.
	 */
	public void unbind() {
		// Unregistration must come before clearing the server, because unregister reads it; the
		// property is removed last.
		unregister();
		setServer(null);
		setModel(null);
		removeQueryManagerStatusProperty();
	}

	/**
	 * Removes this servlet from availability with an HTTP service.
	 */
	private void unregister() {
		HttpService httpService = getServer();
		if (httpService == null) {
			return;
		}
		httpService.unregister(SERVLET_ALIAS);
	}
}
