/*
 * Checks the default encoding 140 and the service's byte helpers. assertEveryTypeRoundTrips is
 * shared with Serialization130Test, so both encodings are held to the same cases.
 */
package com.ibm.witt.mbaf.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;

import java.awt.Point;
import java.io.InvalidClassException;

import javax.management.ObjectName;

import org.junit.Test;

/** Encoding 140, the default: every type round-trips, and the byte helpers agree. */
public class SerializationTest {
	/**
	 * Covers each boxed primitive, non-ASCII text, a serializable Point, and null through
	 * encodeNull. Extreme values such as Integer.MIN_VALUE and Long.MAX_VALUE catch sign and width
	 * errors. An ObjectName encodes, but decoding it must throw InvalidClassException because its
	 * class is outside the filter used on decode.
	 */
	static void assertEveryTypeRoundTrips(MicroBrokerSerializationService service) throws Exception {
		assertEquals(Boolean.TRUE, service.decode(service.encode(true)));
		assertEquals(Byte.valueOf((byte) -7), service.decode(service.encode((byte) -7)));
		assertEquals(Character.valueOf('\u00e9'), service.decode(service.encode('\u00e9')));
		assertEquals(Double.valueOf(-2.5), service.decode(service.encode(-2.5)));
		assertEquals(Float.valueOf(1.25f), service.decode(service.encode(1.25f)));
		assertEquals(Short.valueOf((short) -300), service.decode(service.encode((short) -300)));
		assertEquals(Integer.valueOf(Integer.MIN_VALUE), service.decode(service.encode(Integer.MIN_VALUE)));
		assertEquals(Long.valueOf(Long.MAX_VALUE), service.decode(service.encode(Long.MAX_VALUE)));
		assertEquals("h\u00e9llo", service.decode(service.encode("h\u00e9llo")));
		// The cast to Object selects the object overload instead of a typed one.
		assertEquals(new Point(1, 2), service.decode(service.encode((Object) new Point(1, 2))));
		assertNull(service.decode(service.encodeNull()));
		byte[] outsideTheFilter = service.encode((Object) new ObjectName("demo:type=name"));
		assertThrows(InvalidClassException.class, () -> service.decode(outsideTheFilter));
	}

	@Test
	public void everyTypeRoundTripsWithEncoding140() throws Exception {
		MicroBrokerSerializationService service = MicroBrokerSerializationManager.getInstance();
		assertEquals(140, service.getEncodingVersion());
		assertEveryTypeRoundTrips(service);
	}

	@Test
	public void dataTypesAndByteStrings() throws Exception {
		MicroBrokerSerializationService service = MicroBrokerSerializationManager.getInstance();
		// encode(258) takes the int overload, so the encoded data type it reports is the primitive
		// int.
		byte[] bytes = service.encode(258);
		assertEquals(int.class, service.getEncodedDataType(bytes));
		assertEquals(Point.class, service.getDataType(new Point()));
		// A byte array that is not an encoding is reported as byte[].
		assertEquals(byte[].class, service.getEncodedDataType(new byte[] {4, 1}));
		assertEquals("[4, 0, 0, 1, 2]", service.toString(bytes));
		// parseByteArray with radix 10 reads the form that toString writes, giving back the same
		// bytes.
		assertEquals("[4, 0, 0, 1, 2]", service.toString(service.parseByteArray("[4, 0, 0, 1, 2]", 10)));
		// toHexString writes each byte as two lowercase digits, so -1 gives ff, and parseByteArray
		// with radix 16 reads space-separated hex.
		assertEquals("[ff, 10]", service.toHexString(new byte[] {-1, 16}));
		assertArrayEquals(new byte[] {-1, 16}, service.parseByteArray("ff 10", 16));
		assertFalse(service.isReference(bytes));
		// With no setting, marshalling by reference is off.
		assertFalse(service.isMarshallingByReferenceAllowed());
	}
}
