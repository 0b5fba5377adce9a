/*
 * Stand-in for the bridge's transformation registry service interface.
 */
package com.ibm.micro.bridge.registry;

import com.ibm.micro.bridge.transformation.TransformationFactory;
import com.ibm.micro.registry.RegistryException;

public interface TransformationRegistryService {
	void registerTransformationFactory(TransformationFactory factory) throws RegistryException;

	void unregisterTransformationFactory(TransformationFactory factory) throws RegistryException;

	TransformationFactory getTransformationFactory(String name);
}
