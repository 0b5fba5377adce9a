/*
 * Runs the whole program with marshalling by reference allowed, reusing ProgramIT's start and
 * stop. It checks that the marshal agent subscribes to the dereference request topic, and that the
 * example's date is published as a reference. It also checks that the registered outbound
 * transformation turns that reference into a full encoding, and that stopping bundle
 * com.ibm.witt.mbaf unregisters the factory.
 */
package com.ibm.witt.mbaf.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.micro.bridge.registry.TransformationRegistryService;
import com.ibm.micro.bridge.transformation.TransformationFactory;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/** The program with marshalling by reference allowed. */
public class ByReferenceIT {
	@BeforeClass
	public static void startProgram() throws Exception {
		// Set before the program starts, since the bundles read it at start.
		System.setProperty("com.ibm.witt.mbaf.internal.sermgr.allowMarshallingByReference", "true");
		ProgramIT.startProgram();
	}

	@AfterClass
	public static void stopProgram() throws Exception {
		ProgramIT.stopProgram();
	}

	@Test
	public void marshalAgentRunsAndTheOutboundTransformationIsRegisteredUntil001Stops() throws Exception {
		assertEquals(List.of("mbaf/dereference/request"), ProgramIT.query("getSubscribedTopics", "MbafSecretMarshalAgent"));
		byte[] reference = (byte[]) ProgramIT.query("getPublishedTopicMessage", "Example", "example/date");
		assertEquals("the example's date travels as a reference", 11, reference[0]);

		// The registry is reached through the framework's own context, with its reference found by
		// class name.
		Object service = ProgramIT.framework.getBundleContext().getService(ProgramIT.service(TransformationRegistryService.class.getName()));
		TransformationFactory factory = ((TransformationRegistryService) service).getTransformationFactory(
			"com.ibm.witt.mbaf.internal.transformation.OutboundReferencelTransformation");
		assertNotNull(factory);
		BridgeMessage message = factory.getTransformation().doTransformation(new BridgeMessage(reference));
		assertEquals("the body is now the object's full encoding", 10, message.getMessageBody()[0]);

		// Stops only the bundle named com.ibm.witt.mbaf; the registry service obtained above is
		// still used afterwards.
		for (Bundle bundle : ProgramIT.framework.getBundleContext().getBundles()) {
			if ("com.ibm.witt.mbaf".equals(bundle.getSymbolicName())) {
				bundle.stop();
			}
		}
		assertNull("stopping 001 unregisters the factory", ((TransformationRegistryService) service).getTransformationFactory(
			"com.ibm.witt.mbaf.internal.transformation.OutboundReferencelTransformation"));
	}
}
