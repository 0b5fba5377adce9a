/*
 * Selects encoding 130 and asks for marshalling by reference, then checks that every type still
 * round-trips and that references are refused with a warning. Both properties are set before
 * getInstance is called. System.out is swapped around that call to capture the warning it prints.
 */
package com.ibm.witt.mbaf.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Encoding 130, chosen by its setting, which cannot carry references. */
public class Serialization130Test {
	private static String log;

	@BeforeClass
	public static void chooseEncoding130() {
		System.setProperty("com.ibm.witt.mbaf.internal.sermgr.encoding.version", "130");
		System.setProperty("com.ibm.witt.mbaf.internal.sermgr.allowMarshallingByReference", "true");
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush on; System.out is restored right after getInstance, so the rest of the run
		// prints normally.
		System.setOut(new PrintStream(captured, true));
		MicroBrokerSerializationManager.getInstance();
		System.setOut(out);
		log = captured.toString();
	}

	@Test
	public void everyTypeRoundTripsWithEncoding130() throws Exception {
		MicroBrokerSerializationService service = MicroBrokerSerializationManager.getInstance();
		assertEquals(130, service.getEncodingVersion());
		SerializationTest.assertEveryTypeRoundTrips(service);
	}

	@Test
	public void warnsThatMarshallingByReferenceIsNotSupportedAndDoesNotAllowIt() {
		assertTrue(log, log.contains("Marshalling by reference is not supported by the 130 encoding"));
		// The request for references is overridden under encoding 130.
		assertFalse(MicroBrokerSerializationManager.getInstance().isMarshallingByReferenceAllowed());
	}
}
