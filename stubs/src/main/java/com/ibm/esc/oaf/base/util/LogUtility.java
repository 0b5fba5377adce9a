/*
 * Stand-in for the application-framework base's log utility, which is not to be had: the static
 * log calls that the bundles make, printed to standard output (errors to standard error).
 */
package com.ibm.esc.oaf.base.util;

public final class LogUtility {
	private LogUtility() {
	}

	private static void log(String level, Object source, String message, Throwable throwable) {
		String name = source instanceof Class ? ((Class<?>) source).getName() : String.valueOf(source);
		String line = "[" + level + "] " + (source == null ? "" : name + ": ") + message;
		boolean error = "ERROR".equals(level);
		(error ? System.err : System.out).println(line);
		if (throwable != null) {
			throwable.printStackTrace();
		}
	}

	public static void logDebug(String message) {
		log("DEBUG", null, message, null);
	}

	public static void logDebug(Object source, String message) {
		log("DEBUG", source, message, null);
	}

	public static void logInfo(String message) {
		log("INFO", null, message, null);
	}

	public static void logInfo(Object source, String message) {
		log("INFO", source, message, null);
	}

	public static void logWarning(Object source, String message) {
		log("WARNING", source, message, null);
	}

	public static void logError(String message) {
		log("ERROR", null, message, null);
	}

	public static void logError(Object source, String message) {
		log("ERROR", source, message, null);
	}

	public static void logError(Object source, String message, Throwable throwable) {
		log("ERROR", source, message, throwable);
	}
}
