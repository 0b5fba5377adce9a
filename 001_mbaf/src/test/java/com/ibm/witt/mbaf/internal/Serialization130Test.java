package com.ibm.witt.mbaf.internal;

import static org.junit.Assert.assertEquals;

import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;

import org.junit.BeforeClass;
import org.junit.Test;

/** Encoding 130, chosen by its setting. */
public class Serialization130Test {
	@BeforeClass
	public static void chooseEncoding130() {
		System.setProperty("com.ibm.witt.mbaf.internal.sermgr.encoding.version", "130");
	}

	@Test
	public void everyTypeRoundTripsWithEncoding130() throws Exception {
		MicroBrokerSerializationService service = MicroBrokerSerializationManager.getInstance();
		assertEquals(130, service.getEncodingVersion());
		SerializationTest.assertEveryTypeRoundTrips(service);
	}
}
