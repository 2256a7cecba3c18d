/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.sysmgmt.resource.collection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Resources and relationships grouped by type. Relationship types compare ignoring case. The
 * getters by type never return null.
 */
public class ResourceCollection {
	private final Map<String, List<ResourceInstance>> resources = new LinkedHashMap<String, List<ResourceInstance>>();
	private final Map<String, List<RelationshipInstance>> relationships = new LinkedHashMap<String, List<RelationshipInstance>>();

	public void addResourceInstance(String type, ResourceInstance instance) {
		resources.computeIfAbsent(type, k -> new ArrayList<ResourceInstance>()).add(instance);
	}

	public void addResources(String type, ResourceInstance[] instances) {
		for (ResourceInstance instance : instances)
			addResourceInstance(type, instance);
	}

	public ResourceInstance[] getResources(String type) {
		return resources.getOrDefault(type, List.of()).toArray(new ResourceInstance[0]);
	}

	/** Every resource, of whatever type. */
	public List<ResourceInstance> getAllResources() {
		List<ResourceInstance> all = new ArrayList<ResourceInstance>();
		resources.values().forEach(all::addAll);
		return all;
	}

	public void addRelationshipInstance(String type, RelationshipInstance instance) {
		relationships.computeIfAbsent(type.toLowerCase(Locale.ROOT), k -> new ArrayList<RelationshipInstance>())
				.add(instance);
	}

	public void addRelationships(String type, RelationshipInstance[] instances) {
		for (RelationshipInstance instance : instances)
			addRelationshipInstance(type, instance);
	}

	public RelationshipInstance[] getRelationships(String type) {
		return relationships.getOrDefault(type.toLowerCase(Locale.ROOT), List.of())
				.toArray(new RelationshipInstance[0]);
	}

	/** Every relationship, of whatever type. */
	public List<RelationshipInstance> getAllRelationships() {
		List<RelationshipInstance> all = new ArrayList<RelationshipInstance>();
		relationships.values().forEach(all::addAll);
		return all;
	}

	@Override
	public String toString() {
		return "resources=" + resources + " relationships=" + relationships;
	}
}
