/*
 * Converts single values to and from tagged byte arrays and back, acting as one shared instance.
 * Each encoded array starts with a type byte. A primitive follows in big-endian order, a string as
 * length-prefixed modified UTF-8, and any other object in Java serialization form. A reference is
 * a pool index plus a hash code. Whenever the instance's encoding version equals
 * ENCODING_VERSION_130, every encode call, and decode of any unknown type byte, is handed to
 * MicroBrokerSerializationManager130. Settings are read from system properties once, during class
 * initialization, and pool, topic list and version then live in the singleton.
 */
package com.ibm.witt.mbaf.internal;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.witt.mbaf.internal.marshall.ObjectReferenceMarshal;
import com.ibm.witt.mbaf.internal.nls.MessageFormatter;
import com.ibm.witt.mbaf.internal.nls.Messages;
import com.ibm.witt.mbaf.service.MicroBrokerSerializationService;
import com.ibm.witt.mbaf.util.TopicUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * MicroBrokerSerializationManager
 * 
 */
public class MicroBrokerSerializationManager implements
   MicroBrokerSerializationService {
   
   private static final String ALLOW_MARSHALLING_BY_REFERENCE_PROPERTY =
      "com.ibm.witt.mbaf.internal.sermgr.allowMarshallingByReference";
   
   /**
    * Names the system property that can replace the default class filter pattern for deserialized
    * objects.
    */
   private static final String DESERIALIZATION_FILTER_PROPERTY =
      "com.ibm.witt.mbaf.internal.sermgr.deserializationFilter";
   
   private static final String ENCODING_VERSION_PROPERTY =
      "com.ibm.witt.mbaf.internal.sermgr.encoding.version";
   
   /**
    * Names the system property for the size of the reference pool, read once by
    * initializeMarshalPoolSize.
    */
   private static final String MARSHAL_POOL_SIZE_PROPERTY =
      "com.ibm.witt.mbaf.internal.sermgr.marshalPoolSize";
      
   private static final String DEFAULT_ALLOW_MARSHALLING_BY_REFERENCE = "false";
   
   /**
    * Accepts classes in the java package tree and in this library's own package tree, and rejects
    * every other class through the final !* entry.
    */
   private static final String DEFAULT_DESERIALIZATION_FILTER = "java.**;com.ibm.witt.mbaf.**;!*";
   
   private static final short DEFAULT_ENCODING_VERSION = 140;
   
   private static final short DEFAULT_MARSHAL_POOL_SIZE = 10000;
   
   /**
    * Any property value other than "true" (case ignored) turns marshalling by reference off,
    * because Boolean.valueOf returns false for it.
    */
   private static final boolean ALLOW_MARSHALLING_BY_REFERENCE = Boolean.valueOf(
      System.getProperty(ALLOW_MARSHALLING_BY_REFERENCE_PROPERTY, DEFAULT_ALLOW_MARSHALLING_BY_REFERENCE)).booleanValue();
   
   /**
    * The classes that a received object may be made of; any other class is refused before it is
    * read. The pattern has the form of java.io.ObjectInputFilter.Config.createFilter.
    */
   static final ObjectInputFilter DESERIALIZATION_FILTER = ObjectInputFilter.Config.createFilter(
      System.getProperty(DESERIALIZATION_FILTER_PROPERTY, DEFAULT_DESERIALIZATION_FILTER));
   
   private static final short ENCODING_VERSION;
   
   private static final short MARSHAL_POOL_SIZE;
   
   static {
      // Integer.getInteger falls back to the default for a missing or non-numeric value, and
      // shortValue keeps only the low 16 bits, so 70000 becomes 4464.
      ENCODING_VERSION = Integer.getInteger(ENCODING_VERSION_PROPERTY, DEFAULT_ENCODING_VERSION).shortValue();
      MARSHAL_POOL_SIZE = initializeMarshalPoolSize();
   }
   
   private static final String EXCEPTION_WHILE_ENCODING_DATA_KEY =
		   "MicroBrokerSerializationManager.ExceptionWhileEncodingData";
   
   private static final String ILLEGAL_MARSHAL_POOL_SIZE_KEY =
      "MicroBrokerSerializationManager.IllegalMarshalPoolSize";
   
   private static final String MARSHALLING_NOT_ALLOWED_KEY =
      "MicroBrokerSerializationManager.MarshallingNotAllowed";
   
   private static final String MARSHALLING_NOT_SUPPORTED_BY_130_ENCODING_KEY =
      "MicroBrokerSerializationManager.MarshallingNotSupportedBy130Encoding";
   
   private static final String UNABLE_TO_DECODE_DATA_BYTES_KEY =
	      "MicroBrokerSerializationManager.UnableToDecodeDataBytes";
   
   /**
    * Type tags stored in byte 0 of every encoded array. decode switches on them, and any byte
    * outside this set goes to the 130 decoder.
    */
   private static final byte BOOLEAN_TYPE = 0x03;
   
   private static final byte BYTE_TYPE = 0x01;
   
   private static final byte CHAR_TYPE = 0x09;
   
   private static final byte DOUBLE_TYPE = 0x07;
   
   private static final byte FLOAT_TYPE = 0x06;
   
   private static final byte INT_TYPE = 0x04;
   
   private static final byte LONG_TYPE = 0x08;
   
   private static final byte NULL_TYPE = (byte) 0x00;
   
   private static final byte OBJECT_TYPE = (byte) 0x0A;
   
   private static final byte REFERENCE_TYPE = (byte) 0x0B;
   
   private static final byte SHORT_TYPE = 0x02;
   
   private static final byte STRING_TYPE = 0x05;
   
   /**
    * Encoding a boolean returns one of these two preallocated arrays on every call instead of
    * building a new one.
    */
   private static final byte[] BOOLEAN_FALSE_BYTES = new byte[] {
      BOOLEAN_TYPE, (byte) 0x00
   };
   
   private static final byte[] BOOLEAN_TRUE_BYTES = new byte[] {
      BOOLEAN_TYPE, (byte) 0x01
   };
   
   private static final byte[] NULL_BYTES = new byte[] {
      NULL_TYPE
   };
   
   /**
    * Built after the first static block and after the boolean and filter fields above, so the
    * constructor sees their final values and not defaults. Moving this field above them would
    * change what the constructor reads.
    */
   private static final MicroBrokerSerializationService INSTANCE = new MicroBrokerSerializationManager();
   
   static {
      // Runs after INSTANCE exists, so the logging and the check see the configured values.
      logProperties();
      validateProperties();
   }
   
   private static final byte BITS_PER_BYTE = (byte) 8;
   
   private static final short BYTE_MASK = 0x00FF;
   
   private static final byte BYTES_PER_BOOLEAN = (byte) 1;
   
   private static final byte BYTES_PER_BYTE = (byte) 1;
   
   private static final byte BYTES_PER_CHAR = (byte) 2;
   
   private static final byte BYTES_PER_DOUBLE = (byte) 8;
   
   private static final byte BYTES_PER_FLOAT = (byte) 4;
   
   private static final byte BYTES_PER_INT = (byte) 4;
   
   private static final byte BYTES_PER_LONG = (byte) 8;
   
   private static final byte BYTES_PER_SHORT = (byte) 2;
   
   /**
    * A reference carries a two-byte pool index and a four-byte hash code, six bytes in all, which
    * makes an encoded reference seven bytes long with its type byte.
    */
   private static final byte BYTES_PER_REFERENCE = BYTES_PER_SHORT + BYTES_PER_INT;
   
   /**
    * Index of the type byte within every encoded array.
    */
   private static final byte DATA_TYPE_BYTE = (byte) 0;
   
   /**
    * A configured pool size below this bound is replaced by the default. The maximum is used only
    * in the error message, since Short.parseShort already rejects larger values.
    */
   private static final short MINIMUM_MARSHAL_POOL_SIZE = (short) 100;
   
   private static final short MAXIMUM_MARSHAL_POOL_SIZE = Short.MAX_VALUE;
   
   public static MicroBrokerSerializationService getInstance() {
      return INSTANCE;
   }
   
   /**
    * Returns the default when the property is absent. It also logs an error and returns the
    * default when the value is not a short or is below 100. For example, "50" gives 10000, and
    * "40000" fails parseShort and also gives 10000.
    */
   private static short initializeMarshalPoolSize() {
      short result = DEFAULT_MARSHAL_POOL_SIZE;
      String property = System.getProperty(MARSHAL_POOL_SIZE_PROPERTY);
      if (property != null) {
         try {
            result = Short.parseShort(property);
            if (result < MINIMUM_MARSHAL_POOL_SIZE) {
               result = DEFAULT_MARSHAL_POOL_SIZE;
               logIllegalMarshalPoolSizeError(property);
            }
         }
         catch (NumberFormatException exception) {
            // result still holds the default here, because the failed parse never assigned it.
            logIllegalMarshalPoolSizeError(property);
         }
      }
      return result;
   }
   
   /**
    * Logs the rejected text along with the allowed range and the default that is used in its
    * place.
    */
   private static void logIllegalMarshalPoolSizeError(String value) {
      String format = Messages.getString(ILLEGAL_MARSHAL_POOL_SIZE_KEY);
      Object[] arguments = new Object[] {
         value,
         new Short(MINIMUM_MARSHAL_POOL_SIZE),
         new Short(MAXIMUM_MARSHAL_POOL_SIZE),
         new Short(DEFAULT_MARSHAL_POOL_SIZE)
      };
      String message = MessageFormatter.format(format, arguments);
      Class clazz = MicroBrokerSerializationManager.class;
      LogUtility.logError(clazz, message);
   }
   
   /**
    * Writes the effective encoding version and pool size as debug lines in property=value form.
    */
   private static void logProperties() {
      String id = "MBAF";
      
      String encoding = ENCODING_VERSION_PROPERTY + "=" + ENCODING_VERSION;
      LogUtility.logDebug(id, encoding);
      
      String pool = MARSHAL_POOL_SIZE_PROPERTY + "=" + MARSHAL_POOL_SIZE;
      LogUtility.logDebug(id, pool);
   }
   
   private static void logWarningMarshallingNotSupportedBy130Encoding() {
      String message = Messages.getString(MARSHALLING_NOT_SUPPORTED_BY_130_ENCODING_KEY);
      LogUtility.logWarning("MBAF", message);
   }
   
   private static void validateProperties() {
      // Under the 130 encoding isMarshallingByReferenceAllowed always returns false, so with this
      // combination the allow property has no effect and only a warning is logged.
      if (ALLOW_MARSHALLING_BY_REFERENCE && ENCODING_VERSION == ENCODING_VERSION_130) {
         logWarningMarshallingNotSupportedBy130Encoding();
      }
   }
   
   /**
    * Pool of interned objects used for references; null when marshalling by reference was not
    * allowed when the instance was built.
    */
   private ObjectReferenceMarshal marshal;
   
   /**
    * Topics for which isMarshallingByReference returns false. Changed only by register and
    * unregister, under the instance lock.
    */
   private List remoteTopics;
   
   /**
    * Chooses between the native encoding and delegation to the 130 manager for every call on this
    * instance.
    */
   private short encodingVersion;
   
   /**
    * The version is set before createMarshal runs, because createMarshal checks the version
    * through isMarshallingByReferenceAllowed. Under version 130 no pool is created.
    */
   private MicroBrokerSerializationManager() {
      super();
      setEncodingVersion(ENCODING_VERSION);
      setMarshal(createMarshal());
      setRemoteTopics(new ArrayList(15));
   }
   
   /**
    * Requires an exact length. A message that is either shorter or longer than expected makes
    * handleUnableToDecodeBytes throw an IOException that lists its bytes.
    */
   private void checkMessageLength(
      byte[] message,
      int length) 
      throws IOException {
         
      if (message.length == length) {
         return;
      }
      handleUnableToDecodeBytes(message);
   }
   
   /**
    * Tolerates null, since a stream may fail before it is assigned. A failing close is only
    * logged, so it never replaces the result or the exception of the caller's try block.
    */
   private void close(InputStream stream) {
      if (stream == null) {
         return;
      }
      try {
         stream.close();
      }
      catch (IOException exception) {
         String message = exception.getMessage();
         logError(message, exception);
      }
   }
   
   /**
    * Same contract as the input variant: null is ignored and a close failure is logged, not
    * thrown.
    */
   private void close(OutputStream stream) {
      if (stream == null) {
         return;
      }
      try {
         stream.close();
      }
      catch (IOException exception) {
         String message = exception.getMessage();
         logError(message, exception);
      }
   }
   
   /**
    * The pool is created only once, here, so a later change through setEncodingVersion does not
    * create or remove it.
    */
   private ObjectReferenceMarshal createMarshal() {
      ObjectReferenceMarshal result = null;
      if (isMarshallingByReferenceAllowed()) {
         result = new ObjectReferenceMarshal(MARSHAL_POOL_SIZE);
      }
      return result;
   }
   
   /**
    * Decodes the specified byte array.
    */
   public Object decode(byte[] message)
   throws StreamCorruptedException, ClassNotFoundException, IOException {
      
      Object result = null;
      
      // An empty array throws ArrayIndexOutOfBoundsException here, before any type check.
      byte type = decodeDataType(message);
      switch (type) {
         case BOOLEAN_TYPE:
            result = decodeBoolean(message);
            break;
         case BYTE_TYPE:
            result = decodeByte(message);
            break;
         case CHAR_TYPE:
            result = decodeCharacter(message);
            break;
         case DOUBLE_TYPE:
            result = decodeDouble(message);
            break;
         case FLOAT_TYPE:
            result = decodeFloat(message);
            break;
         case INT_TYPE:
            result = decodeInteger(message);
            break;
         case LONG_TYPE:
            result = decodeLong(message);
            break;
         case NULL_TYPE:
            break;
         case OBJECT_TYPE:
            result = decodeObject(message);
            break;
         case REFERENCE_TYPE:
            result = decodeReference(message);
            break;
         case SHORT_TYPE:
            result = decodeShort(message);
            break;
         case STRING_TYPE:
            result = decodeString(message);
            break;
         default :
            // Any byte that is not a known tag is treated as data in the older 130 format, not as
            // an error.
            result = decode130Encoding(message);
            break;
      }
      
      return result;
   }
   
   /**
    * Passes the whole array, type byte included, to the 130 singleton and returns its result
    * unchanged.
    */
   private Object decode130Encoding(byte[] message) throws StreamCorruptedException, ClassNotFoundException, IOException {
      MicroBrokerSerializationService serializationService = MicroBrokerSerializationManager130.getInstance();
      Object result = serializationService.decode(message);
      return result;
   }
   
   /**
    * Expects exactly [0x03, 0] or [0x03, 1]. Any other value byte throws, so the null return is
    * never reached.
    */
   private Boolean decodeBoolean(byte[] message) throws IOException {
      checkMessageLength(message, 1 + BYTES_PER_BOOLEAN);
      Boolean result = null;
      byte dataType = message[1];
      if (dataType == (byte) 0) {
         result = Boolean.FALSE;
      }
      else if (dataType == (byte) 1) {
         result = Boolean.TRUE;
      }
      else {
         handleUnableToDecodeBytes(message);
      }
      return result;
   }
   
   private Byte decodeByte(byte[] message) throws IOException {
      checkMessageLength(message, 1 + BYTES_PER_BYTE);
      byte scalar = message[1];
      Byte result = new Byte(scalar);
      return result;
   }
   
   private Character decodeCharacter(byte[] message) throws IOException {
      checkMessageLength(message, 1 + BYTES_PER_CHAR);
      // The sign extension of message[1] is removed by the char cast, which keeps 16 bits. For
      // example, [0x09, 0x00, 0x41] gives 'A'.
      char scalar = (char) ((message[1] << BITS_PER_BYTE) + (message[2] & 0xFF));
      Character result = new Character(scalar);
      return result;
   }
   
   /**
    * The mask and cast cancel out, so this simply returns byte 0 as a signed byte to compare with
    * the tag constants.
    */
   private byte decodeDataType(byte[] message) {
      return (byte) (message[DATA_TYPE_BYTE] & 0xFF);
   }
   
   private Double decodeDouble(byte[] message) throws IOException {
      checkMessageLength(message, 1 + BYTES_PER_DOUBLE);
      long bits = 0;
      // Rebuilds the 64 raw bits high byte first, masking each byte so sign extension cannot set
      // the upper bits, then reinterprets them as a double.
      for (int i = 1; i <= BYTES_PER_LONG; i++) {
         bits <<= BITS_PER_BYTE;
         bits += message[i] & 0xFF;
      }
      double d = Double.longBitsToDouble(bits);
      return new Double(d);
   }
   
   private Float decodeFloat(byte[] message) throws IOException {
      checkMessageLength(message, 1 + BYTES_PER_FLOAT);
      int bits = 0;
      for (int i = 1; i <= BYTES_PER_INT; i++) {
         bits <<= BITS_PER_BYTE;
         bits += message[i] & 0xFF;
      }
      float f = Float.intBitsToFloat(bits);
      return new Float(f);
   }
   
   private Integer decodeInteger(byte[] message) throws IOException {
      checkMessageLength(message, 1 + BYTES_PER_INT);
      int scalar = 0;
      // Big-endian rebuild. For example, [0x04, 0x00, 0x00, 0x01, 0x02] gives 258, and [0x04,
      // 0xFF, 0xFF, 0xFF, 0xFE] gives -2.
      for (int i = 1; i <= BYTES_PER_INT; i++) {
         scalar <<= BITS_PER_BYTE;
         scalar += message[i] & 0xFF;
      }
      Integer result = new Integer(scalar);
      return result;
   }
   
   private Long decodeLong(byte[] message) throws IOException {
      checkMessageLength(message, 1 + BYTES_PER_LONG);
      long scalar = 0;
      for (int i = 1; i <= BYTES_PER_LONG; i++) {
         scalar <<= BITS_PER_BYTE;
         scalar += message[i] & 0xFF;
      }
      Long result = new Long(scalar);
      return result;
   }
   
   /**
    * Reads one serialized object from every byte after the type byte. Trailing bytes are not
    * checked, and the stream is closed even when reading fails.
    */
   private Object decodeObject(byte[] message) throws ClassNotFoundException, StreamCorruptedException, IOException {
      Object result = null;
      
      ObjectInputStream objectInputStream = null;
      try {
         int offset = 1;
         int length = message.length - offset;
         InputStream byteStream = new ByteArrayInputStream(message, offset, length);
         objectInputStream = new ObjectInputStream(byteStream);
         // The filter has to be installed before readObject. A class it rejects makes readObject
         // throw InvalidClassException, an IOException, so decode and getEncodedDataType see it as
         // an undecodable message.
         objectInputStream.setObjectInputFilter(DESERIALIZATION_FILTER);
         result = objectInputStream.readObject();
      }
      finally {
         close(objectInputStream);
      }
      
      return result;
   }
   
   /**
    * Returns null, without reading the array, when references are disabled or the 130 encoding is
    * active. Otherwise it returns the pooled object only if its current hashCode equals the four
    * bytes stored at encode time, and null if it does not.
    */
   private Object decodeReference(byte[] message) throws IOException {
      if (!isMarshallingByReferenceAllowed()) {
         return null;
      }
      if (isUsingEncodingVersion130()) {
         return null;
      }
      checkMessageLength(message, 1 + BYTES_PER_REFERENCE);
      Object result = decodeReferenceObject(message);
      boolean flag = (result != null);
      if (flag) {
         int hashCode = decodeReferenceHashCode(message);
         flag = (result.hashCode() == hashCode);
         if (!flag) {
            result = null;
         }
      }
      return result;
   }
   
   private int decodeReferenceHashCode(byte[] message) {
      int result = 0;
      // Reads bytes 3 to 6 as a big-endian int, mirroring encodeReferenceHashCode.
      for (int i = 1 + BYTES_PER_SHORT; i <= BYTES_PER_REFERENCE; i++) {
         result <<= BITS_PER_BYTE;
         result += message[i] & 0xFF;
      }
      return result;
   }
   
   private Object decodeReferenceObject(byte[] message) throws IOException {
      // Bytes 1 and 2 form a signed 16-bit index. For example, [.., 0x01, 0x02, ..] gives 258, and
      // 0xFF 0xFF gives -1.
      short index = (short) ((message[1] << BITS_PER_BYTE) + (message[2] & 0xff));
      Object result = dereference(index);
      return result;
   }

   private Short decodeShort(byte[] message) throws IOException {
      checkMessageLength(message, 1 + BYTES_PER_SHORT);
      short scalar = (short) ((message[1] << BITS_PER_BYTE) + (message[2] & 0xFF));
      Short result = new Short(scalar);
      return result;
   }
   
   /**
    * The format is a type byte, then a two-byte length, then modified UTF-8. A length prefix that
    * runs past the array makes readUTF throw EOFException.
    */
   private String decodeString(byte[] message) throws IOException {
      String result = null;
      DataInputStream dataInputStream = null;
      try {
         InputStream byteStream = new ByteArrayInputStream(message);
         dataInputStream = new DataInputStream(byteStream);
         // Skips the type byte, which decode has already checked.
         dataInputStream.readByte();
         result = dataInputStream.readUTF();
      }
      finally {
         close(dataInputStream);
      }
      return result;
   }
   
   /**
    * Returns null when no pool exists. Otherwise the pool resolves the index.
    */
   private Object dereference(short index) throws IOException {
      Object result = null;
      ObjectReferenceMarshal marshal = getMarshal();
      if (marshal != null) {
         result = marshal.dereference(index);
      }
      return result;
   }
   
   /**
    * Encodes the specified Boolean.
    */
   public byte[] encode(boolean scalar) {
      byte[] result = null;
      // Each encode overload makes the same check first, so the encoding version chosen at call
      // time decides the format.
      if (isUsingEncodingVersion130()) {
         MicroBrokerSerializationService serializationService = MicroBrokerSerializationManager130.getInstance();
         result = serializationService.encode(scalar);
      }
      else {
         result = scalar ? BOOLEAN_TRUE_BYTES : BOOLEAN_FALSE_BYTES;
      }
      return result;
   }
   
   /**
    * Encodes the specified Byte.
    */
   public byte[] encode(byte scalar) {
      byte[] result = null;
      if (isUsingEncodingVersion130()) {
         MicroBrokerSerializationService serializationService = MicroBrokerSerializationManager130.getInstance();
         result = serializationService.encode(scalar);
      }
      else {
         result = new byte[] {
            BYTE_TYPE, scalar
         };
      }
      return result;
   }
   
   /**
    * Encodes the specified Character.
    */
   public byte[] encode(char scalar) {
      byte[] result = null;
      if (isUsingEncodingVersion130()) {
         MicroBrokerSerializationService serializationService = MicroBrokerSerializationManager130.getInstance();
         result = serializationService.encode(scalar);
      }
      else {
         // High byte first. For example, 'A' (0x0041) gives [0x09, 0x00, 0x41].
         byte dataByte1 = (byte) (scalar >> BITS_PER_BYTE);
         byte dataByte2 = (byte) (scalar & 0x000000FF);
         result = new byte[] {
            CHAR_TYPE, dataByte1, dataByte2
         };
      }
      return result;
   }
   
   /**
    * Encodes the specified Double.
    */
   public byte[] encode(double scalar) {
      byte[] result = null;
      if (isUsingEncodingVersion130()) {
         MicroBrokerSerializationService serializationService = MicroBrokerSerializationManager130.getInstance();
         result = serializationService.encode(scalar);
      }
      else {
         result = new byte[1 + BYTES_PER_DOUBLE];
         encodeDataType(DOUBLE_TYPE, result);
         // Stores the IEEE 754 bit pattern, so NaN is reduced to its canonical form by
         // doubleToLongBits.
         long l = Double.doubleToLongBits(scalar);
         // Fills bytes 8 down to 1 from the low end of the bits, which puts the most significant
         // byte at index 1.
         for (int i = BYTES_PER_DOUBLE; i > 0; i--) {
            byte byteValue = (byte) (l & 0x00FF);
            result[i] = byteValue;
            l >>= BITS_PER_BYTE;
         }
      }
      return result;
   }
   
   /**
    * Encodes the specified Float.
    */
   public byte[] encode(float scalar) {
      byte[] result = null;
      if (isUsingEncodingVersion130()) {
         MicroBrokerSerializationService serializationService = MicroBrokerSerializationManager130.getInstance();
         result = serializationService.encode(scalar);
      }
      else {
         result = new byte[1 + BYTES_PER_FLOAT];
         encodeDataType(FLOAT_TYPE, result);
         int i = Float.floatToIntBits(scalar);
         for (int j = BYTES_PER_FLOAT; j > 0; j--) {
            byte byteValue = (byte) (i & 0x000000FF);
            result[j] = byteValue;
            i >>= BITS_PER_BYTE;
         }
      }
      return result;
   }
   
   /**
    * Encodes the specified Integer.
    */
   public byte[] encode(int scalar) {
      byte[] result = null;
      if (isUsingEncodingVersion130()) {
         MicroBrokerSerializationService serializationService = MicroBrokerSerializationManager130.getInstance();
         result = serializationService.encode(scalar);
      }
      else {
         result = new byte[1 + BYTES_PER_INT];
         encodeDataType(INT_TYPE, result);
         int i = scalar;
         // For example, 258 gives [0x04, 0x00, 0x00, 0x01, 0x02]. The arithmetic shift is harmless
         // because each step keeps only the low 8 bits.
         for (int j = BYTES_PER_INT; j > 0; j--) {
            byte byteValue = (byte) (i & 0x000000FF);
            result[j] = byteValue;
            i >>= BITS_PER_BYTE;
         }
      }
      return result;
   }
   
   /**
    * Encodes the specified Long.
    */
   public byte[] encode(long scalar) {
      byte[] result = null;
      if (isUsingEncodingVersion130()) {
         MicroBrokerSerializationService serializationService = MicroBrokerSerializationManager130.getInstance();
         result = serializationService.encode(scalar);
      }
      else {
         result = new byte[1 + BYTES_PER_LONG];
         encodeDataType(LONG_TYPE, result);
         long l = scalar;
         for (int i = BYTES_PER_LONG; i > 0; i--) {
            byte byteValue = (byte) (l & 0x00FF);
            result[i] = byteValue;
            l >>= BITS_PER_BYTE;
         }
      }
      return result;
   }
   
   /**
    * Encodes the specified Object.
    */
   public byte[] encode(Object object) {
      byte[] result = null;
      if (isUsingEncodingVersion130()) {
         MicroBrokerSerializationService serializationService = MicroBrokerSerializationManager130.getInstance();
         result = serializationService.encode(object);
      }
      else {
         // Only the starting capacity of the output buffer; larger objects still encode because
         // the buffer grows.
         int size = 1024;
         result = encode(object, size);
      }
      return result;
   }
   
   /**
    * Encodes the specified Object.
    */
   public byte[] encode(Object object, int size) {
      byte[] result = null;
      if (isUsingEncodingVersion130()) {
         MicroBrokerSerializationService serializationService = MicroBrokerSerializationManager130.getInstance();
         result = serializationService.encode(object, size);
      }
      else {
         // Null must go through encodeNull instead. This check runs only on the native path, not
         // on the 130 path.
         if (object == null) {
            throw new IllegalArgumentException("null");
         }
         // Strings get the compact STRING_TYPE form instead of Java serialization, so decode
         // returns them through decodeString.
         if (object instanceof String) {
            String string = (String) object;
            result = encode(string);
         }
         else {
            result = null;
            ObjectOutputStream objectOutputStream = null;
            // Serialization runs under the instance lock, the same lock that guards the remote
            // topic list.
            synchronized (this) {
               try {
                  // A negative size makes this constructor throw IllegalArgumentException, which
                  // the catch below logs, and the method then returns null.
                  ByteArrayOutputStream byteStream = new ByteArrayOutputStream(size);
                  byteStream.write(OBJECT_TYPE);
                  objectOutputStream = new ObjectOutputStream(byteStream);
                  objectOutputStream.writeObject(object);
                  objectOutputStream.flush();
                  result = byteStream.toByteArray();
               }
               catch (Throwable exception) {
                  logErrorEncodingData(exception);
               }
               finally {
                  close(objectOutputStream);
               }
            }
         }
      }
      return result;
   }
   
   /**
    * Encodes the specified Short.
    */
   public byte[] encode(short scalar) {
      byte[] result = null;
      if (isUsingEncodingVersion130()) {
         MicroBrokerSerializationService serializationService = MicroBrokerSerializationManager130.getInstance();
         result = serializationService.encode(scalar);
      }
      else {
         byte dataByte1 = (byte) (scalar >> BITS_PER_BYTE);
         byte dataByte2 = (byte) (scalar & BYTE_MASK);
         result = new byte[] {
            SHORT_TYPE, dataByte1, dataByte2
         };
      }
      return result;
   }
   
   /**
    * Encodes the specified String.
    */
   public byte[] encode(String string) {
      byte[] result = null;
      if (isUsingEncodingVersion130()) {
         MicroBrokerSerializationService serializationService = MicroBrokerSerializationManager130.getInstance();
         result = serializationService.encode(string);
      }
      else {
         if (string == null) {
            throw new IllegalArgumentException("null");
         }
         result = null;
         try {
            DataOutputStream dataOutputStream = null;
            try {
               // Starting capacity only; the buffer grows for multibyte characters and for the
               // two-byte length prefix.
               int initialSize = string.length() + 1;
               ByteArrayOutputStream byteStream = new ByteArrayOutputStream(initialSize);
               byteStream.write(STRING_TYPE);
               dataOutputStream = new DataOutputStream(byteStream);
               // writeUTF writes a two-byte length before the bytes. For example, "hi" becomes
               // [0x05, 0x00, 0x02, 0x68, 0x69]. Text longer than 65535 encoded bytes throws
               // UTFDataFormatException.
               dataOutputStream.writeUTF(string);
               dataOutputStream.flush();
               result = byteStream.toByteArray();
            }
            finally {
               close(dataOutputStream);
            }
         }
         catch (Throwable exception) {
            logErrorEncodingData(exception);
         }
      }
      return result;
   }
   
   private void encodeDataType(byte dataType, byte[] buffer) {
      buffer[DATA_TYPE_BYTE] = dataType;
   }
   
   /**
    * Encodes the null value.
    */
   public byte[] encodeNull() {
      byte[] result = null;
      if (isUsingEncodingVersion130()) {
         MicroBrokerSerializationService serializationService = MicroBrokerSerializationManager130.getInstance();
         result = serializationService.encodeNull();
      }
      else {
         result = NULL_BYTES;
      }
      return result;
   }
   
   /**
    * Encodes the type byte, a two-byte pool reference and the object's hash code.
    */
   public byte[] encodeReference(Object object) {
      // Produces seven bytes: the tag, a two-byte pool index, then the four-byte hash code that
      // decodeReference compares again later.
      byte[] result = null;
      if (isMarshallingByReferenceAllowed()) {
         result = new byte[1 + BYTES_PER_REFERENCE];
         encodeDataType(REFERENCE_TYPE, result);
         encodeReferenceObject(object, result);
         encodeReferenceHashCode(object, result);
      }
      else {
         // When references are disabled, the full value is encoded instead, so the receiver still
         // gets the object, only not through the pool.
         logWarningMarshallingNotAllowed();
         result = encode(object);
      }
      return result;
   }
   
   /**
    * Writes the hash code big-endian into bytes 6 down to 3, so the value is rebuilt at indexes 3
    * to 6 when decoded.
    */
   private void encodeReferenceHashCode(Object object, byte[] buffer) {
      int hashCode = object.hashCode();
      for (int i = BYTES_PER_REFERENCE; i >= 1 + BYTES_PER_SHORT; i--) {
         buffer[i] = (byte) (hashCode & 0x000000FF);
         hashCode >>= BITS_PER_BYTE;
      }
   }
   
   /**
    * Interns the object in the pool and stores the returned index high byte first. Without a pool,
    * intern returns -1 and the bytes are 0xFF 0xFF.
    */
   private void encodeReferenceObject(Object object, byte[] buffer) {
      short index = intern(object);
      byte byteValue = (byte) (index >> BITS_PER_BYTE);
      buffer[1] = byteValue;
      byteValue = (byte) (index & 0x000000FF);
      buffer[2] = byteValue;
   }
   
   /**
    * Maps each wrapper type to its primitive class, so an Integer reports int.class. Any other
    * non-null object reports its runtime class, and null reports null.
    */
   public Class getDataType(Object object) {
      Class result = null;
      if (object instanceof Boolean) {
         result = boolean.class;
      }
      else if (object instanceof Byte) {
         result = byte.class;
      }
      else if (object instanceof Character) {
         result = char.class;
      }
      else if (object instanceof Double) {
         result = double.class;
      }
      else if (object instanceof Float) {
         result = float.class;
      }
      else if (object instanceof Integer) {
         result = int.class;
      }
      else if (object instanceof Long) {
         result = long.class;
      }
      else if (object instanceof Short) {
         result = short.class;
      }
      else if (object != null) {
         result = object.getClass();
      }
      return result;
   }
   
   /**
    * Returns the data type of the specified bytes.
    */
   public Class getEncodedDataType(byte[] bytes) throws ClassNotFoundException {
      // Decodes the whole message to learn its type, so an object message is fully deserialized. A
      // NULL_TYPE message, or a reference that cannot be resolved, reports null.
      Class result = null;
      try {
         Object object = decode(bytes);
         result = getDataType(object);
      }
      catch (IOException exception) {
         // Any message that cannot be decoded, whether through a bad length, a filter rejection or
         // a corrupted stream, is reported as raw bytes.
         result = byte[].class;
      }
      return result;
   }
   
   public short getEncodingVersion() {
      return encodingVersion;
   }
   
   private ObjectReferenceMarshal getMarshal() {
      return marshal;
   }
   
   private List getRemoteTopics() {
      return remoteTopics;
   }
   
   /**
    * Always throws. The message lists the bytes in signed decimal.
    */
   private void handleUnableToDecodeBytes(byte[] message) throws IOException {
      String format = Messages.getString(UNABLE_TO_DECODE_DATA_BYTES_KEY);
      String bytesAsString = toString(message);
      String reason = MessageFormatter.format(format, bytesAsString);
      throw new IOException(reason);
   }
   
   /**
    * Returns -1 when no pool exists. Otherwise it returns the index the pool assigns to the
    * object.
    */
   private short intern(Object object) {
      short result = (short) -1;
      ObjectReferenceMarshal marshal = getMarshal();
      if (marshal != null) {
         result = marshal.intern(object);
      }
      return result;
   }
   
   /**
    * Tests the topic against each registered topic in order through TopicUtility and stops at the
    * first match.
    */
   private boolean isMatchingRemoteTopic(String topic) {
      boolean result = false;
      List remoteTopics = getRemoteTopics();
      boolean isEmpty = remoteTopics.isEmpty();
      if (isEmpty) {
         return false;
      }
      TopicUtility topicUtility = TopicUtility.getInstance();
      for (int i = 0; !result && i < remoteTopics.size(); i++) {
         result = topicUtility.isMatchingTopic(topic, (String) remoteTopics.get(i));
      }
      return result;
   }
   
   /**
    * Returns true only when references are allowed, the encoding is not 130, and the topic matches
    * no registered remote topic. A topic with no registered matches is therefore marshalled by
    * reference.
    */
   boolean isMarshallingByReference(String topic) {
      boolean result = false;
      if (!isMarshallingByReferenceAllowed()) {
         return false;
      }
      if (isUsingEncodingVersion130()) {
         return false;
      }
      result = isMatchingRemoteTopic(topic);
      result = !result;
      return result;
   }
   
   /**
    * Combines the system property with the current encoding version, so calling setEncodingVersion
    * with the 130 version turns references off for every caller.
    */
   public boolean isMarshallingByReferenceAllowed() {
      boolean result = false;
      if (isUsingEncodingVersion130()) {
         return false;
      }
      result = ALLOW_MARSHALLING_BY_REFERENCE;
      return result;
   }
   
   /**
    * Checks only the tag and the exact seven-byte length, without resolving the pool entry. An
    * empty array throws instead of returning false.
    */
   public boolean isReference(byte[] bytes) {
      boolean result = false;
      byte type = decodeDataType(bytes);
      boolean dataType = (type == REFERENCE_TYPE);
      if (!dataType) {
         return false;
      }
      int length = bytes.length;
      switch (length) {
         case 1 + BYTES_PER_REFERENCE:
            break;
         default :
            return false;
      }
      return true;
   }
   
   /**
    * Reads the instance field, not the static default, so the result follows setEncodingVersion.
    */
   private boolean isUsingEncodingVersion130() {
      int encodingVersion = getEncodingVersion();
      boolean result = (encodingVersion == ENCODING_VERSION_130);
      return result;
   }
   
   private void logError(String message, Throwable exception) {
      ErrorLogUtility.logError(this, message, exception);
   }
   
   private void logErrorEncodingData(Throwable exception) {
      String resourceKey = EXCEPTION_WHILE_ENCODING_DATA_KEY;
      String message = Messages.getString(resourceKey);
      logError(message, exception);
   }
   
   private void logWarningMarshallingNotAllowed() {
      String message = Messages.getString(MARSHALLING_NOT_ALLOWED_KEY);
      LogUtility.logWarning(this, message);
   }
   
   /**
    * Parses a list of byte values written in the specified radix,
    * optionally enclosed in square brackets.
    */
   public byte[] parseByteArray(String buffer, int radix) {
      boolean bracketsRemoved = false;
      
      // An empty string throws StringIndexOutOfBoundsException here. Brackets are removed only
      // when the text both starts with '[' and ends with ']'.
      char firstChar = buffer.charAt(0);
      int length = buffer.length();
      if (firstChar == '[') {
         char lastChar = buffer.charAt(length - 1);
         bracketsRemoved = (lastChar == ']');
      }
      
      String values = bracketsRemoved ? buffer.substring(1, length - 1) : buffer;
      
      // Values are separated by commas, spaces or periods.
      StringTokenizer tokenizer = new StringTokenizer(values, ", .");
      // Counting first sizes the array, and calling nextToken exactly that many times consumes
      // every token.
      int count = tokenizer.countTokens();
      byte[] result = new byte[count];
      for (int i = 0; i < count; i++) {
         String token = tokenizer.nextToken();
         byte octet = parseByteString(token, radix);
         result[i] = octet;
      }
      
      return result;
   }
   
   /**
    * Parses a string with a radix into a byte.
    */
   private byte parseByteString(String string, int radix) {
      // For radix 16 an optional 0x or 0X prefix is dropped. Other radixes parse the token as it
      // is.
      String s = string;
      switch (radix) {
         case 16 :
            boolean hexadecimal = s.startsWith("0x") || s.startsWith("0X");
            if (hexadecimal) {
               s = s.substring(2);
            }
            break;
         default :
            break;
      }
      // The int is cut to its low 8 bits, so "0xFF" in radix 16 gives -1 and "256" in radix 10
      // gives 0. A non-numeric token throws NumberFormatException.
      byte result = (byte) Integer.parseInt(s, radix);
      return result;
   }
   
   /**
    * Does nothing when references are disabled. Otherwise it adds the topic once, and ignores a
    * topic that is already registered.
    */
   public void registerRemoteTopic(String remoteTopic) {
      if (!isMarshallingByReferenceAllowed()) {
         return;
      }
      List topics = getRemoteTopics();
      synchronized (this) {
         // The contains check and the add happen under one lock, so two concurrent calls cannot
         // both add the same topic.
         boolean contains = topics.contains(remoteTopic);
         if (contains) {
            return;
         }
         else {
            topics.add(remoteTopic);
         }
      }
   }
   
   /**
    * Changes the format for every later call on the shared instance. The reference pool is not
    * created or removed here.
    */
   public void setEncodingVersion(short version) {
      this.encodingVersion = version;
   }
   
   private void setMarshal(ObjectReferenceMarshal marshal) {
      this.marshal = marshal;
   }
   
   private void setRemoteTopics(List topics) {
      this.remoteTopics = topics;
   }
   
   public String toHexString(byte[] bytes) {
      String result = null;
      boolean hexadecimal = true;
      result = toString(bytes, hexadecimal);
      return result;
   }
   
   public String toString(byte[] bytes) {
      String result = null;
      boolean hexadecimal = false;
      result = toString(bytes, hexadecimal);
      return result;
   }
   
   /**
    * Produces "[a, b, c]". Decimal mode prints signed values, and hex mode prints unsigned values
    * without padding, so {-1, 10} gives "[-1, 10]" or "[ff, a]".
    */
   private String toString(byte[] bytes, boolean hexadecimal) {
      String result = null;
      int length = bytes.length;
      // Starting capacity of two plus three characters per byte; the buffer grows if the text is
      // longer.
      StringBuffer buffer = new StringBuffer(BYTES_PER_SHORT + (length * 3));
      buffer.append('[');
      for (int i = 0; i < length; i++) {
         String string = null;
         byte octet = bytes[i];
         if (hexadecimal) {
            // Masking before conversion prints -1 as ff instead of the sign-extended ffffffff.
            int scalar = (octet & 0x000000FF);
            string = Integer.toHexString(scalar);
         }
         else {
            string = Integer.toString(octet);
         }
         buffer.append(string);
         if (i < length - 1) {
            buffer.append(", ");
         }
      }
      buffer.append(']');
      result = buffer.toString();
      return result;
   }
   
   /**
    * Does nothing when references are disabled. Otherwise it removes one occurrence, and an
    * unknown topic is left as is.
    */
   public void unregisterRemoteTopic(String remoteTopic) {
      if (!isMarshallingByReferenceAllowed()) {
         return;
      }
      List topics = getRemoteTopics();
      synchronized (this) {
         topics.remove(remoteTopic);
      }
   }
}
