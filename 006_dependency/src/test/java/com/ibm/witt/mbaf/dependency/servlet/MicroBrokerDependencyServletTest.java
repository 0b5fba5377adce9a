package com.ibm.witt.mbaf.dependency.servlet;

import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

public class MicroBrokerDependencyServletTest {
	@Test
	public void aRefusedRegistrationLeavesNoStatusSettingAndUnbindsQuietly() {
		HttpService refusing = (HttpService) Proxy.newProxyInstance(HttpService.class.getClassLoader(),
			new Class<?>[] {HttpService.class}, (proxy, method, arguments) -> {
				throw new NamespaceException("The alias /mbdep is taken");
			});
		MicroBrokerDependencyServlet servlet = new MicroBrokerDependencyServlet();
		servlet.bind(null, refusing);
		assertNull(System.getProperty("com.ibm.witt.mbaf.querymgr.status"));
		servlet.unbind();
	}
}
