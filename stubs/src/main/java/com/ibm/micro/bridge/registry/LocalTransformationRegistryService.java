/*
 * Stand-in for the bridge's transformation registry: holds the registered factories by name.
 */
package com.ibm.micro.bridge.registry;

import com.ibm.micro.bridge.transformation.TransformationFactory;
import com.ibm.micro.registry.RegistryException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalTransformationRegistryService implements TransformationRegistryService {
	private final Map<String, TransformationFactory> factories = new ConcurrentHashMap<>();

	public void registerTransformationFactory(TransformationFactory factory) throws RegistryException {
		if (factories.putIfAbsent(factory.getName(), factory) != null) {
			throw new RegistryException("A factory " + factory.getName() + " is already registered");
		}
	}

	public void unregisterTransformationFactory(TransformationFactory factory) throws RegistryException {
		if (factory == null || !factories.remove(factory.getName(), factory)) {
			throw new RegistryException("The factory is not registered");
		}
	}

	public TransformationFactory getTransformationFactory(String name) {
		return factories.get(name);
	}
}
