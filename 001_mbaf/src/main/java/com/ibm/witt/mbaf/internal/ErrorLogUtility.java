package com.ibm.witt.mbaf.internal;

import com.ibm.esc.oaf.base.util.LogUtility;
import com.ibm.mqtt.MqttException;
import com.ibm.witt.mbaf.internal.nls.MessageFormatter;
import com.ibm.witt.mbaf.internal.nls.Messages;

/**
 * Implements a utility to perform error logging.
 */
public class ErrorLogUtility {
	// Constants
	private static final String CAUSED_BY_EXCEPTION_KEY = "ErrorLogUtility.CausedByException"; //$NON-NLS-1$

	/**
	 * Logs an error message.
	 * @param producer The producer of the error (if any). If this is <code>null</code>, no producer will be included in
	 *        the error message.
	 * @param messageText The error message.
	 * @see LogUtility#logError(Object,String)
	 */
	public static void logError(Object producer, String messageText) {
		LogUtility.logError(producer, messageText);
	}

	/**
	 * Logs an error message. The error message is prefixed with the specified producer,
	 * and includes the stack trace of the specified <code>Throwable</code>.
	 * @param producer The producer of the error (if any). If this is <code>null</code>, no producer will be included in
	 *        the error message.
	 * @param messageText The error message.
	 * @param throwable The <code>Throwable</code> that caused the error.
	 * @see LogUtility#logError(Object,String)
	 */
	public static void logError(Object producer, String messageText, Throwable throwable) {
		LogUtility.logError(producer, messageText, throwable);

		if (!(throwable instanceof MqttException)) {
			return;
		}

		MqttException mqttException = (MqttException) throwable;
		Throwable cause = mqttException.getCause();
		logMqttExceptionCause(producer, mqttException, cause);
	}

	/**
	 * Logs an error message. The error message is prefixed with the specified producer,
	 * and includes the stack trace of the specified <code>Throwable</code>.
	 * @param producer The producer of the error (if any). If this is <code>null</code>, no producer will be included in
	 *        the error message.
	 * @param mqttException The <code>MqttException</code> containing the underlying cause of the error.
	 * @param cause The <code>Throwable</code> that caused the error.
	 * @see LogUtility#logError(Object,String)
	 */
	private static void logMqttExceptionCause(Object producer, MqttException mqttException, Throwable cause) {
		if (cause == null) {
			return;
		}

		String causeName = cause.getClass().getName();
		String rawFormat = Messages.getString(CAUSED_BY_EXCEPTION_KEY);
		String messageText = MessageFormatter.format(rawFormat, causeName);

		logError(producer, messageText, cause);
	}

	/**
	 * Private constructor.
	 */
	private ErrorLogUtility() {
		super();
	}

}
