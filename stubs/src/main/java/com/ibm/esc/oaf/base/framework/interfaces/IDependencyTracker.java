/*
 * Stand-in for the application-framework base's dependency tracker interface: a many-to-many
 * relation of dependents to prerequisites. Every list it answers is a fresh copy.
 */
package com.ibm.esc.oaf.base.framework.interfaces;

import java.util.List;

public interface IDependencyTracker {
	interface IXmlProvider {
		String convertDependentToXml(Object dependent, int indentLevel);

		String convertPrerequisiteToXml(Object prerequisite, int indentLevel);
	}

	void add(Object dependent, Object prerequisite);

	List getDependents();

	List getDependents(Object prerequisite);

	List getPrerequisites();

	List getPrerequisites(Object dependent);

	boolean isEmpty();

	void removeDependent(Object dependent);

	void removePrerequisite(Object prerequisite);

	String toXml(String key, int indentLevel, IXmlProvider provider);
}
