/*
 * Stand-in for the application-framework base's tokenizer interface (called members only).
 */
package com.ibm.esc.oaf.base.framework.interfaces;

public interface ITokenizer {
	boolean hasMoreTokens();

	String nextToken();
}
