/*
 * Checks marshalling by reference, with the setting turned on before the broker starts. In the
 * first test, with a SecretMarshalAgent running, a local listener receives the very Point that was
 * published, while a listener connected over the broker's TCP port receives an equal but distinct
 * copy. The second test applies the outbound reference transformation to a message that holds a
 * reference, and expects the object's full encoding in its place.
 */
package com.ibm.witt.mbaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.micro.bridge.BridgeMessage;
import com.ibm.witt.mbaf.internal.MicroBrokerSerializationManager;
import com.ibm.witt.mbaf.internal.marshall.SecretMarshalAgent;
import com.ibm.witt.mbaf.internal.transformation.OutboundReferenceTransformationFactory;
import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;

import java.awt.Point;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** With marshalling by reference allowed, local objects travel as references. */
public class ByReferenceTest {
	private static TestBroker broker;

	@BeforeClass
	public static void allowMarshallingByReference() throws Exception {
		System.setProperty("com.ibm.witt.mbaf.internal.sermgr.allowMarshallingByReference", "true");
		broker = new TestBroker();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	@Test
	public void objectsTravelAsReferencesAndRemoteAgentsDereferenceThem() throws Exception {
		SecretMarshalAgent marshal = new SecretMarshalAgent();
		ListenerAgent listener = new ListenerAgent();
		RemoteListenerAgent remote = new RemoteListenerAgent();
		remote.port = broker.port;
		TalkerAgent talker = new TalkerAgent();
		// Each agent is started and awaited in turn, so all are connected before the talker
		// publishes; they are stopped in reverse order.
		for (BaseMicroBrokerAgent agent : new BaseMicroBrokerAgent[] {marshal, listener, remote, talker}) {
			agent.start();
			agent.waitUntilConnected();
		}
		Point point = new Point(5, 6);
		talker.publish("demo/point", point);
		AgentsTest.waitFor(listener.received, 1);
		AgentsTest.waitFor(remote.received, 1);

		// assertSame shows that the local listener got the original object, while the remote
		// listener gets an equal, separate object.
		assertSame(point, listener.received.get("demo/point"));
		assertEquals(point, remote.received.get("demo/point"));
		assertNotSame(point, remote.received.get("demo/point"));
		for (BaseMicroBrokerAgent agent : new BaseMicroBrokerAgent[] {talker, remote, listener, marshal}) {
			agent.stop();
		}
	}

	@Test
	public void outboundTransformationReplacesAReferenceWithTheFullEncoding() throws Exception {
		MicroBrokerSerializationService service = MicroBrokerSerializationManager.getInstance();
		Point point = new Point(7, 8);
		// The body starts as a reference encoding, which isReference confirms before the
		// transformation.
		BridgeMessage message = new BridgeMessage(service.encodeReference(point));
		assertTrue(service.isReference(message.getMessageBody()));

		// The transformation changes the message in place; its return value is not used here.
		new OutboundReferenceTransformationFactory().getTransformation().doTransformation(message);

		assertFalse(service.isReference(message.getMessageBody()));
		Object decoded = service.decode(message.getMessageBody());
		assertEquals(point, decoded);
		assertNotSame(point, decoded);
	}
}

/**
 * A ListenerAgent that takes the remote broker path, to whatever port the test sets before start.
 */
class RemoteListenerAgent extends ListenerAgent {
	int port;

	protected boolean isLocalConnection() {
		return false;
	}

	protected String getRemoteBrokerPort() {
		return String.valueOf(port);
	}
}
