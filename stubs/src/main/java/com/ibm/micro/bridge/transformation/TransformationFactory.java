/*
 * Stand-in for the bridge API's transformation factory interface.
 */
package com.ibm.micro.bridge.transformation;

public interface TransformationFactory {
	String TYPE = "transformation";

	Transformation getTransformation();

	String getName();

	String getType();
}
