/*
 * Stand-in for the application-framework base's factory utility: creates the tokenizer and the
 * dependency tracker that the bundles use.
 */
package com.ibm.esc.oaf.base.util;

import com.ibm.esc.oaf.base.framework.interfaces.IDependencyTracker;
import com.ibm.esc.oaf.base.framework.interfaces.ITokenizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public final class FactoryUtility {
	private static final FactoryUtility INSTANCE = new FactoryUtility();

	public static FactoryUtility getInstance() {
		return INSTANCE;
	}

	private FactoryUtility() {
	}

	public ITokenizer createTokenizer(String value, char delimiter) {
		StringTokenizer tokenizer = new StringTokenizer(value, String.valueOf(delimiter));
		return new ITokenizer() {
			public boolean hasMoreTokens() {
				return tokenizer.hasMoreTokens();
			}

			public String nextToken() {
				return tokenizer.nextToken();
			}
		};
	}

	public IDependencyTracker createDependencyTracker(int dependents, int prerequisites) {
		return new DependencyTracker(dependents);
	}

	private static final class DependencyTracker implements IDependencyTracker {
		/** Each dependent with its prerequisites, in the order they were added. */
		private final Map<Object, List<Object>> relation;

		DependencyTracker(int size) {
			relation = new LinkedHashMap<>(Math.max(size, 16));
		}

		public synchronized void add(Object dependent, Object prerequisite) {
			List<Object> prerequisites = relation.computeIfAbsent(dependent, key -> new ArrayList<>());
			if (!prerequisites.contains(prerequisite)) {
				prerequisites.add(prerequisite);
			}
		}

		public synchronized List getDependents() {
			return new ArrayList<>(relation.keySet());
		}

		public synchronized List getDependents(Object prerequisite) {
			List<Object> result = new ArrayList<>();
			relation.forEach((dependent, prerequisites) -> {
				if (prerequisites.contains(prerequisite)) {
					result.add(dependent);
				}
			});
			return result;
		}

		public synchronized List getPrerequisites() {
			List<Object> result = new ArrayList<>();
			for (List<Object> prerequisites : relation.values()) {
				for (Object prerequisite : prerequisites) {
					if (!result.contains(prerequisite)) {
						result.add(prerequisite);
					}
				}
			}
			return result;
		}

		public synchronized List getPrerequisites(Object dependent) {
			List<Object> prerequisites = relation.get(dependent);
			return prerequisites == null ? new ArrayList<>() : new ArrayList<>(prerequisites);
		}

		public synchronized boolean isEmpty() {
			return relation.isEmpty();
		}

		public synchronized void removeDependent(Object dependent) {
			relation.remove(dependent);
		}

		public synchronized void removePrerequisite(Object prerequisite) {
			relation.values().forEach(prerequisites -> prerequisites.remove(prerequisite));
			relation.values().removeIf(List::isEmpty);
		}

		public synchronized String toXml(String key, int indentLevel, IXmlProvider provider) {
			StringBuilder xml = new StringBuilder();
			indent(xml, indentLevel).append('<').append(key).append('>');
			relation.forEach((dependent, prerequisites) -> {
				indent(xml, indentLevel + 1).append(provider.convertDependentToXml(dependent, indentLevel + 1));
				for (Object prerequisite : prerequisites) {
					indent(xml, indentLevel + 2).append(provider.convertPrerequisiteToXml(prerequisite, indentLevel + 2));
				}
			});
			indent(xml, indentLevel).append("</").append(key).append('>');
			return xml.toString();
		}

		private static StringBuilder indent(StringBuilder xml, int level) {
			xml.append(System.lineSeparator());
			for (int index = 0; index < level; index++) {
				xml.append("  ");
			}
			return xml;
		}
	}
}
