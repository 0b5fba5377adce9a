package com.ibm.witt.mbaf.internal;

import com.ibm.witt.mbaf.internal.nls.MessageFormatter;
import com.ibm.witt.mbaf.internal.nls.Messages;
import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.StringTokenizer;

class MicroBrokerSerializationManager130 implements MicroBrokerSerializationService {
	// Class members
	private static final MicroBrokerSerializationService INSTANCE = new MicroBrokerSerializationManager130();

	// Constants
	private static final String EXCEPTION_WHILE_ENCODING_DATA_KEY = "MicroBrokerSerializationManager.ExceptionWhileEncodingData"; //$NON-NLS-1$
	private static final String UNABLE_TO_DECODE_DATA_BYTES_KEY = "MicroBrokerSerializationManager.UnableToDecodeDataBytes"; //$NON-NLS-1$
	private static final int BOOLEAN_TYPE = 3;
	private static final int BYTE_TYPE = 1;
	private static final int CHAR_TYPE = 9;
	private static final int DOUBLE_TYPE = 7;
	private static final int FLOAT_TYPE = 6;
	private static final int INT_TYPE = 4;
	private static final int LONG_TYPE = 8;
	private static final int NULL_TYPE = 0;
	private static final int OBJECT_TYPE = 10;
	private static final int SHORT_TYPE = 2;
	private static final int STRING_TYPE = 5;
	private static final short BOOLEAN_SIZE = 1;
	private static final short BYTE_SIZE = 1;
	private static final short CHAR_SIZE = 2;
	private static final short DOUBLE_SIZE = 8;
	private static final short FLOAT_SIZE = 4;
	private static final short INT_SIZE = 4;
	private static final short LONG_SIZE = 8;
	private static final short NULL_SIZE = 0;
	private static final short OBJECT_SIZE = 1024;
	private static final short SHORT_SIZE = 2;
	private static final short HEADER_SIZE = 4;
	private static final short DATA_TYPE_SIZE = 6;
	private static final short BOOLEAN_STREAM_SIZE = HEADER_SIZE + DATA_TYPE_SIZE + BOOLEAN_SIZE;
	private static final short BYTE_STREAM_SIZE = HEADER_SIZE + DATA_TYPE_SIZE + BYTE_SIZE;
	private static final short CHAR_STREAM_SIZE = HEADER_SIZE + DATA_TYPE_SIZE + CHAR_SIZE;
	private static final short DOUBLE_STREAM_SIZE = HEADER_SIZE + DATA_TYPE_SIZE + DOUBLE_SIZE;
	private static final short FLOAT_STREAM_SIZE = HEADER_SIZE + DATA_TYPE_SIZE + FLOAT_SIZE;
	private static final short INT_STREAM_SIZE = HEADER_SIZE + DATA_TYPE_SIZE + INT_SIZE;
	private static final short LONG_STREAM_SIZE = HEADER_SIZE + DATA_TYPE_SIZE + LONG_SIZE;
	private static final short NULL_STREAM_SIZE = HEADER_SIZE + DATA_TYPE_SIZE + NULL_SIZE;
	private static final short OBJECT_STREAM_SIZE = HEADER_SIZE + DATA_TYPE_SIZE + OBJECT_SIZE;
	private static final short SHORT_STREAM_SIZE = HEADER_SIZE + DATA_TYPE_SIZE + SHORT_SIZE;

	/**
	 * Returns the singleton instance of the encoding version of this <code>MicroBrokerSerializationService</code>.
	 * @return The singleton instance of the encoding version of this <code>MicroBrokerSerializationService</code>.
	 */
	public static MicroBrokerSerializationService getInstance() {
		return INSTANCE;
	}

	// Variables
	private ByteArrayOutputStream byteArrayOutputStream;

	/**
	 * Initializes a new instance of <code>MicroBrokerSerializationManager130</code>.
	 */
	private MicroBrokerSerializationManager130() {
		super();
	}

	/**
	 * Builds the cached <code>ByteArrayOutputStream</code>.
	 * @param size The size of the <code>ByteArrayOutputStream</code>.
	 * @return A <code>ByteArrayOutputStream</code>.
	 */
	private ByteArrayOutputStream buildByteArrayOutputStream(int size) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(size);
		setByteArrayOutputStream(byteArrayOutputStream);

		return byteArrayOutputStream;
	}

	/**
	 * Closes the specified <code>OutputStream</code>.
	 * @param outputStream The <code>OutputStream</code> to close.
	 */
	private void close(OutputStream outputStream) {
		if (outputStream == null) {
			return;
		}
		try {
			outputStream.close();
		} catch (IOException exception) {
			String messageText = exception.getMessage();
			logError(messageText, exception);
		}
	}

	/**
	 * Creates an <code>ObjectOutputStream</code>.
	 * @param size The size of the <code>ObjectOutputStream</code>.
	 * @throws IOException If an I/O error occurs when creating the <code>ObjectOutputStream</code>.
	 * @return An <code>ObjectOutputStream</code>.
	 */
	private ObjectOutputStream createObjectOutputStream(int size) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = getByteArrayOutputStream(size);
		byteArrayOutputStream.reset();

		ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
		return objectOutputStream;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#decode(byte[])
	 */
	public Object decode(byte[] data) throws ClassNotFoundException, IOException {
		Object decodedObject = null;

		InputStream byteArrayInputStream = new ByteArrayInputStream(data);
		ObjectInput objectInput = null;

		try {
			ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
			objectInputStream.setObjectInputFilter(MicroBrokerSerializationManager.DESERIALIZATION_FILTER);
			objectInput = objectInputStream;
			int dataTypeValue = objectInput.readInt();
			switch (dataTypeValue) {
				case NULL_TYPE:
					// Nothing to do.
					break;
				case BYTE_TYPE:
					byte byteValue = objectInput.readByte();
					decodedObject = new Byte(byteValue);
					break;
				case SHORT_TYPE:
					short shortValue = objectInput.readShort();
					decodedObject = new Short(shortValue);
					break;
				case BOOLEAN_TYPE:
					boolean booleanValue = objectInput.readBoolean();
					decodedObject = new Boolean(booleanValue);
					break;
				case INT_TYPE:
					int intValue = objectInput.readInt();
					decodedObject = new Integer(intValue);
					break;
				case STRING_TYPE:
					decodedObject = objectInput.readUTF();
					break;
				case FLOAT_TYPE:
					float floatValue = objectInput.readFloat();
					decodedObject = new Float(floatValue);
					break;
				case DOUBLE_TYPE:
					double doubleValue = objectInput.readDouble();
					decodedObject = new Double(doubleValue);
					break;
				case LONG_TYPE:
					long longValue = objectInput.readLong();
					decodedObject = new Long(longValue);
					break;
				case CHAR_TYPE:
					char charValue = objectInput.readChar();
					decodedObject = new Character(charValue);
					break;
				case OBJECT_TYPE:
					decodedObject = objectInput.readObject();
					break;
				default:
					handleUnableToDecodeBytes(data);
					break;
			}
		} finally {
			if (objectInput != null) {
				objectInput.close();
			} else {
				byteArrayInputStream.close();
			}
		}
		return decodedObject;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#encode(boolean)
	 */
	public byte[] encode(boolean value) {
		byte[] bytes = null;
		ObjectOutputStream objectOutputStream = null;

		synchronized (this) {
			try {
				objectOutputStream = createObjectOutputStream(BOOLEAN_STREAM_SIZE);

				objectOutputStream.writeInt(BOOLEAN_TYPE);
				objectOutputStream.writeBoolean(value);
				objectOutputStream.flush();

				bytes = getBytes();
			} catch (Throwable throwable) {
				logErrorEncodingData(throwable);
			} finally {
				close(objectOutputStream);
			}
		}
		return bytes;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#encode(byte)
	 */
	public byte[] encode(byte value) {
		byte[] bytes = null;
		ObjectOutputStream objectOutputStream = null;

		synchronized (this) {
			try {
				objectOutputStream = createObjectOutputStream(BYTE_STREAM_SIZE);

				objectOutputStream.writeInt(BYTE_TYPE);
				objectOutputStream.writeByte(value);
				objectOutputStream.flush();

				bytes = getBytes();
			} catch (Throwable throwable) {
				logErrorEncodingData(throwable);
			} finally {
				close(objectOutputStream);
			}
		}
		return bytes;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#encode(char)
	 */
	public byte[] encode(char value) {
		byte[] bytes = null;
		ObjectOutputStream objectOutputStream = null;

		synchronized (this) {
			try {
				objectOutputStream = createObjectOutputStream(CHAR_STREAM_SIZE);

				objectOutputStream.writeInt(CHAR_TYPE);
				objectOutputStream.writeChar(value);
				objectOutputStream.flush();

				bytes = getBytes();
			} catch (Throwable throwable) {
				logErrorEncodingData(throwable);
			} finally {
				close(objectOutputStream);
			}
		}
		return bytes;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#encode(double)
	 */
	public byte[] encode(double value) {
		byte[] bytes = null;
		ObjectOutputStream objectOutputStream = null;

		synchronized (this) {
			try {
				objectOutputStream = createObjectOutputStream(DOUBLE_STREAM_SIZE);

				objectOutputStream.writeInt(DOUBLE_TYPE);
				objectOutputStream.writeDouble(value);
				objectOutputStream.flush();

				bytes = getBytes();
			} catch (Throwable throwable) {
				logErrorEncodingData(throwable);
			} finally {
				close(objectOutputStream);
			}
		}
		return bytes;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#encode(float)
	 */
	public byte[] encode(float value) {
		byte[] bytes = null;
		ObjectOutputStream objectOutputStream = null;

		synchronized (this) {
			try {
				objectOutputStream = createObjectOutputStream(FLOAT_STREAM_SIZE);

				objectOutputStream.writeInt(FLOAT_TYPE);
				objectOutputStream.writeFloat(value);
				objectOutputStream.flush();

				bytes = getBytes();
			} catch (Throwable throwable) {
				logErrorEncodingData(throwable);
			} finally {
				close(objectOutputStream);
			}
		}
		return bytes;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#encode(int)
	 */
	public byte[] encode(int value) {
		byte[] bytes = null;
		ObjectOutputStream objectOutputStream = null;

		synchronized (this) {
			try {
				objectOutputStream = createObjectOutputStream(INT_STREAM_SIZE);

				objectOutputStream.writeInt(INT_TYPE);
				objectOutputStream.writeInt(value);
				objectOutputStream.flush();

				bytes = getBytes();
			} catch (Throwable throwable) {
				logErrorEncodingData(throwable);
			} finally {
				close(objectOutputStream);
			}
		}
		return bytes;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#encode(long)
	 */
	public byte[] encode(long value) {
		byte[] bytes = null;
		ObjectOutputStream objectOutputStream = null;

		synchronized (this) {
			try {
				objectOutputStream = createObjectOutputStream(LONG_STREAM_SIZE);

				objectOutputStream.writeInt(LONG_TYPE);
				objectOutputStream.writeLong(value);
				objectOutputStream.flush();

				bytes = getBytes();
			} catch (Throwable throwable) {
				logErrorEncodingData(throwable);
			} finally {
				close(objectOutputStream);
			}
		}
		return bytes;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#encode(java.lang.Object)
	 */
	public byte[] encode(Object value) {
		byte[] bytes = encode(value, OBJECT_STREAM_SIZE);
		return bytes;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#encode(java.lang.Object, int)
	 */
	public byte[] encode(Object value, int streamSize) {
		if (value == null) {
			throw new IllegalArgumentException("null"); //$NON-NLS-1$
		}

		byte[] bytes = null;
		ObjectOutputStream objectOutputStream = null;

		synchronized (this) {
			try {
				objectOutputStream = createObjectOutputStream(streamSize);

				objectOutputStream.writeInt(OBJECT_TYPE);
				objectOutputStream.writeObject(value);
				objectOutputStream.flush();

				bytes = getBytes();
			} catch (Throwable throwable) {
				logErrorEncodingData(throwable);
			} finally {
				close(objectOutputStream);
			}
		}
		return bytes;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#encode(short)
	 */
	public byte[] encode(short value) {
		byte[] bytes = null;
		ObjectOutputStream objectOutputStream = null;

		synchronized (this) {
			try {
				objectOutputStream = createObjectOutputStream(SHORT_STREAM_SIZE);

				objectOutputStream.writeInt(SHORT_TYPE);
				objectOutputStream.writeShort(value);
				objectOutputStream.flush();

				bytes = getBytes();
			} catch (Throwable throwable) {
				logErrorEncodingData(throwable);
			} finally {
				close(objectOutputStream);
			}
		}
		return bytes;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#encode(java.lang.String)
	 */
	public byte[] encode(String value) {
		if (value == null) {
			throw new IllegalArgumentException("null"); //$NON-NLS-1$
		}

		byte[] bytes = null;
		ObjectOutputStream objectOutputStream = null;
		int length = HEADER_SIZE + DATA_TYPE_SIZE + value.length();

		synchronized (this) {
			try {
				objectOutputStream = createObjectOutputStream(length);

				objectOutputStream.writeInt(STRING_TYPE);
				objectOutputStream.writeUTF(value);
				objectOutputStream.flush();

				bytes = getBytes();
			} catch (Throwable throwable) {
				logErrorEncodingData(throwable);
			} finally {
				close(objectOutputStream);
			}
		}
		return bytes;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#encodeNull()
	 */
	public byte[] encodeNull() {
		byte[] bytes = null;
		ObjectOutputStream objectOutputStream = null;

		synchronized (this) {
			try {
				objectOutputStream = createObjectOutputStream(NULL_STREAM_SIZE);

				objectOutputStream.writeInt(NULL_TYPE);
				objectOutputStream.flush();

				bytes = getBytes();
			} catch (Throwable throwable) {
				logErrorEncodingData(throwable);
			} finally {
				close(objectOutputStream);
			}
		}
		return bytes;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#encodeReference(java.lang.Object)
	 */
	public byte[] encodeReference(Object value) {
		return null;
	}

	/**
	 * Ensures that the cached <code>ByteArrayOutputStream</code> is large enough to support the specified stream size.
	 * If it is not, it builds a larger stream.
	 * @param streamSize The required stream size for the cached buffer.
	 * @throws IOException If an I/O error occurs when creating the <code>ByteArrayOutputStream</code>.
	 * @return A <code>ByteArrayOutputStream</code>.
	 */
	private ByteArrayOutputStream ensureByteArrayOutputStreamCapacity(int streamSize) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = getByteArrayOutputStream();
		int currentSize = byteArrayOutputStream.size();

		if (streamSize > currentSize) {
			byteArrayOutputStream.close();
			byteArrayOutputStream = buildByteArrayOutputStream(streamSize);
		}
		return byteArrayOutputStream;
	}

	/**
	 * Returns a cached <code>ByteArrayOutputStream</code>.
	 * @return A <code>ByteArrayOutputStream</code>.
	 * @throws IOException If an I/O error occurs when creating the <code>ByteArrayOutputStream</code>.
	 */
	private ByteArrayOutputStream getByteArrayOutputStream() throws IOException {
		return byteArrayOutputStream;
	}

	/**
	 * Returns a cached <code>ByteArrayOutputStream</code>. The size of the byte buffer will be at least as large as the
	 * specified size.
	 * @param streamSize The stream size of the cached buffer.
	 * @throws IOException If an I/O error occurs when creating the <code>ByteArrayOutputStream</code>.
	 * @return A <code>ByteArrayOutputStream</code>.
	 */
	private ByteArrayOutputStream getByteArrayOutputStream(int streamSize) throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = getByteArrayOutputStream();

		if (byteArrayOutputStream == null) {
			byteArrayOutputStream = buildByteArrayOutputStream(streamSize);
		} else {
			byteArrayOutputStream = ensureByteArrayOutputStreamCapacity(streamSize);
		}
		return byteArrayOutputStream;
	}

	/**
	 * Get the bytes encoded in the <code>ObjectOutputStream</code> so far.
	 * @return The bytes encoded in the <code>ObjectOutputStream</code>, as a byte array.
	 * @throws IOException If an I/O error occurs when creating the <code>ByteArrayOutputStream</code>.
	 */
	private byte[] getBytes() throws IOException {
		ByteArrayOutputStream byteArrayOutputStream = getByteArrayOutputStream();
		byte[] bytes = byteArrayOutputStream.toByteArray();

		return bytes;
	}

	/**
	 * Returns the data type corresponding to the <code>Object</code>.
	 * @param value The <code>Object</code>.
	 * @return A data type corresponding to the <code>Object</code>.
	 */
	public Class getDataType(Object value) {
		Class dataType;
		if (value instanceof Boolean) {
			dataType = boolean.class;
		} else if (value instanceof Byte) {
			dataType = byte.class;
		} else if (value instanceof Character) {
			dataType = char.class;
		} else if (value instanceof Double) {
			dataType = double.class;
		} else if (value instanceof Float) {
			dataType = float.class;
		} else if (value instanceof Integer) {
			dataType = int.class;
		} else if (value instanceof Long) {
			dataType = long.class;
		} else if (value instanceof Short) {
			dataType = short.class;
		} else if (value != null) {
			dataType = value.getClass();
		} else {
			dataType = null;
		}
		return dataType;
	}

	/**
	 * Returns a data type corresponding to an encoded <code>byte</code> array. If the array cannot be decoded, the
	 * <code>byte</code> array type is returned.
	 * @param data The encoded <code>byte</code> array.
	 * @throws ClassNotFoundException If the class of an encoded object cannot be found.
	 * @return A data type corresponding to an encoded <code>byte</code> array.
	 */
	public Class getEncodedDataType(byte[] data) throws ClassNotFoundException {
		Class dataType = byte[].class;

		try {
			Object decodedData = decode(data);
			dataType = getDataType(decodedData);
		} catch (StreamCorruptedException exception) {
			// Do nothing.
		} catch (IOException exception) {
			// Do nothing.
		}
		return dataType;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#getEncodingVersion()
	 */
	public short getEncodingVersion() {
		return ENCODING_VERSION_130;
	}

	/**
	 * Handles the unable-to-decode-bytes condition.
	 * @param data The bytes that could not be decoded.
	 * @throws IOException To signal the unable-to-decode-bytes conditon.
	 */
	private void handleUnableToDecodeBytes(byte[] data) throws IOException {
		String rawMessageText = Messages.getString(UNABLE_TO_DECODE_DATA_BYTES_KEY);
		String messageText = toString(data);
		messageText = MessageFormatter.format(rawMessageText, messageText);

		throw new IOException(messageText);
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#isMarshallingByReferenceAllowed()
	 */
	public boolean isMarshallingByReferenceAllowed() {
		return false;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#isReference(byte[])
	 */
	public boolean isReference(byte[] data) {
		return false;
	}

	/**
	 * Logs the specified error message. A stack trace of the specified <code>throwable</code> will also be written to the
	 * error log.
	 * @param messageText The error message.
	 * @param throwable The <code>Throwable</code>.
	 */
	private void logError(String messageText, Throwable throwable) {
		Object producer = this;
		ErrorLogUtility.logError(producer, messageText, throwable);
	}

	/**
	 * Logs the error encoding data error.
	 * @param throwable The <code>Throwable</code> that contains the error cause.
	 */
	private void logErrorEncodingData(Throwable throwable) {
		String messageText = Messages.getString(EXCEPTION_WHILE_ENCODING_DATA_KEY);
		logError(messageText, throwable);
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#parseByteArray(java.lang.String, int)
	 */
	public byte[] parseByteArray(String textValue, int radix) {
		boolean removeSquareBrackets = false;
		char firstCharacter = textValue.charAt(0);
		int length = textValue.length();

		if (firstCharacter == '[') {
			char lastCharacter = textValue.charAt(length - 1);
			removeSquareBrackets = (lastCharacter == ']');
		}
		textValue = removeSquareBrackets ? textValue.substring(1, length - 1) : textValue;
		StringTokenizer tokenizer = new StringTokenizer(textValue, ", ."); //$NON-NLS-1$
		int count = tokenizer.countTokens();
		byte[] value = new byte[count];

		for (int i = 0; i < count; i++) {
			String token = tokenizer.nextToken();
			byte byteValue = parseByteString(token, radix);
			value[i] = byteValue;
		}
		return value;
	}

	/**
	 * Parses the string representation of the specified <code>byte</code> array using the specified radix.
	 * @param textValue The string representation of a <code>byte</code> token.
	 * @param radix The radix to be used in interpreting the string.
	 * @return The <code>byte</code> represented in the specified string, parsed in the specified radix.
	 */
	private byte parseByteString(String textValue, int radix) {
		String valueToParse = textValue;
		if (radix == 16) {
			boolean removeHexPrefix = valueToParse.startsWith("0x") || valueToParse.startsWith("0X"); //$NON-NLS-1$ //$NON-NLS-2$
			valueToParse = removeHexPrefix ? valueToParse.substring(2) : valueToParse;
		}
		byte byteValue = (byte) Integer.parseInt(valueToParse, radix);

		return byteValue;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#registerRemoteTopic(java.lang.String)
	 */
	public void registerRemoteTopic(String topic) {
		// Nothing to do.
	}

	/**
	 * Sets the cached <code>ByteArrayOutputStream</code>.
	 * @param byteArrayOutputStream A <code>ByteArrayOutputStream</code>.
	 */
	private void setByteArrayOutputStream(ByteArrayOutputStream byteArrayOutputStream) {
		this.byteArrayOutputStream = byteArrayOutputStream;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#setEncodingVersion(short)
	 */
	public void setEncodingVersion(short encodingVersion) {
		// Nothing to do.
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#toHexString(byte[])
	 */
	public String toHexString(byte[] value) {
		String textValue = toString(value, true);
		return textValue;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#toString(byte[])
	 */
	public String toString(byte[] value) {
		String textValue = toString(value, false);
		return textValue;
	}

	/**
	 * Returns a text representation of the specified <code>byte</code> array.
	 * @param value The <code>byte</code> array.
	 * @param hexValue <code>true</code> if the <code>byte</code> array values should be displayed in hexadecimal
	 *        format, and <code>false</code> otherwise.
	 * @return A text representation of the specified <code>byte</code> array.
	 */
	private String toString(byte[] value, boolean hexValue) {
		int length = value.length;
		StringBuffer buffer = new StringBuffer(2 + (length * 3));	// 2 -> space for square brackets,
		// 3 -> 2 for byte value and 1 for the comma separator.
		buffer.append('[');
		for (int i = 0; i < length; i++) {
			byte byteValue = value[i];
			String textValue;
			if (hexValue) {
				int intValue = byteValue & 0xFF;
				textValue = Integer.toHexString(intValue);
			} else {
				textValue = Integer.toString(byteValue);
			}
			buffer.append(textValue);
			if (i < (length - 1)) {
				buffer.append(", "); //$NON-NLS-1$
			}
		}
		buffer.append(']');
		String text = buffer.toString();

		return text;
	}

	/**
	 * @see com.ibm.witt.mbaf.service.MicroBrokerSerializationService#unregisterRemoteTopic(java.lang.String)
	 */
	public void unregisterRemoteTopic(String topic) {
		// Nothing to do.
	}
}
