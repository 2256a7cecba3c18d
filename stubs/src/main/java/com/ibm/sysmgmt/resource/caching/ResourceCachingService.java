/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.sysmgmt.resource.caching;

import com.ibm.sysmgmt.resource.collection.RelationshipFilter;
import com.ibm.sysmgmt.resource.collection.RelationshipFilterClause;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.RelationshipListCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceFilter;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceReference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server's resource cache, in memory. The host registers it as an OSGi service under this
 * class's name. Reads return copies, so a change counts only once it is written back.
 */
public class ResourceCachingService {
	private static final Set<String> SYSTEM_TYPES = Set.of("Server", "ManagementController", "OperatingSystem",
			"Chassis");

	private final Map<String, ResourceInstance> resources = new LinkedHashMap<String, ResourceInstance>();
	private final Map<String, RelationshipInstance> relationships = new LinkedHashMap<String, RelationshipInstance>();
	private int nextId = 1;

	/**
	 * Stores every resource of the collection, giving one without an id a new one, and every
	 * relationship, storing too a not yet stored resource at either end.
	 */
	public synchronized void updateResourceCollection(ResourceCollection collection) throws ResourceCachingException {
		for (ResourceInstance instance : collection.getAllResources())
			store(instance);
		for (RelationshipInstance relationship : collection.getAllRelationships()) {
			if (relationship.getSourceReference() == null || relationship.getTargetReference() == null)
				throw new ResourceCachingException("a relationship needs both ends: " + relationship);
			storeEnd(relationship.getSourceReference());
			storeEnd(relationship.getTargetReference());
			if (relationship.getRelationshipId() == null)
				relationship.setRelationshipId("rel-" + nextId++);
			relationships.put(relationship.getRelationshipId(), relationship.copy());
		}
	}

	private void storeEnd(ResourceReference end) {
		if (end instanceof ResourceInstance && end.getResourceId() == null)
			store((ResourceInstance) end);
	}

	private void store(ResourceInstance instance) {
		if (instance.getResourceId() == null)
			instance.setResourceId("res-" + nextId++);
		resources.put(instance.getResourceId(), instance.copy());
	}

	/** Drops the resource and every relationship at either of its ends. */
	public synchronized void removeResource(ResourceReference reference) throws ResourceCachingException {
		resources.remove(reference.getResourceId());
		relationships.values().removeIf(r -> reference.getResourceId().equals(r.getSourceReference().getResourceId())
				|| reference.getResourceId().equals(r.getTargetReference().getResourceId()));
	}

	public synchronized ResourceInstance[] getResources(ResourceListCriteria criteria) throws ResourceCachingException {
		return find(criteria).toArray(new ResourceInstance[0]);
	}

	public synchronized RelationshipInstance[] getRelationships(RelationshipListCriteria criteria)
			throws ResourceCachingException {
		return find(criteria).toArray(new RelationshipInstance[0]);
	}

	public synchronized ResourceCollection getResourceCollection(ResourceCollectionCriteria criteria)
			throws ResourceCachingException {
		ResourceCollection collection = new ResourceCollection();
		Set<String> added = new HashSet<String>();
		for (ResourceListCriteria listCriteria : criteria.getResourceListCriteria())
			for (ResourceInstance instance : find(listCriteria))
				if (added.add(instance.getResourceId()))
					collection.addResourceInstance(instance.getResourceType(), instance);
		for (RelationshipListCriteria listCriteria : criteria.getRelationshipListCriteria())
			for (RelationshipInstance relationship : find(listCriteria))
				if (added.add(relationship.getRelationshipId()))
					collection.addRelationshipInstance(relationship.getRelationshipType(), relationship);
		return collection;
	}

	private List<ResourceInstance> find(ResourceListCriteria criteria) {
		List<ResourceInstance> found = new ArrayList<ResourceInstance>();
		for (ResourceInstance instance : resources.values())
			if (criteria.getResourceFilters().stream().anyMatch(f -> meets(instance, f)))
				found.add(instance.copy());
		return found;
	}

	private List<RelationshipInstance> find(RelationshipListCriteria criteria) {
		List<RelationshipInstance> found = new ArrayList<RelationshipInstance>();
		for (RelationshipInstance relationship : relationships.values())
			if (criteria.getRelationshipFilters().stream().anyMatch(f -> meets(relationship, f)))
				found.add(relationship.copy());
		return found;
	}

	private boolean meets(RelationshipInstance relationship, RelationshipFilter filter) {
		return relationship.getRelationshipType().equalsIgnoreCase(filter.getRelationshipType())
				&& meets(relationship.getSourceReference(), filter.getSourceResourceFilter())
				&& meets(relationship.getTargetReference(), filter.getTargetResourceFilter());
	}

	/** A missing filter is met by any end; a filter is met only by a stored resource. */
	private boolean meets(ResourceReference end, ResourceFilter filter) {
		if (filter == null)
			return true;
		ResourceInstance instance = resources.get(end.getResourceId());
		return instance != null && meets(instance, filter);
	}

	private boolean meets(ResourceInstance instance, ResourceFilter filter) {
		String type = filter.getResourceType();
		if (type != null && !type.equals(instance.getResourceType())
				&& !("System".equals(type) && SYSTEM_TYPES.contains(instance.getResourceType())))
			return false;
		if (filter.getResourceId() != null && !filter.getResourceId().equals(instance.getResourceId()))
			return false;
		for (RelationshipFilterClause clause : filter.getRelationshipFilterClauses())
			for (RelationshipFilter relationshipFilter : clause.getRelationshipFilters())
				if (!hasRelationship(instance, relationshipFilter))
					return false;
		return true;
	}

	/** Whether a stored relationship meets the filter with the instance at one of its ends. */
	private boolean hasRelationship(ResourceInstance instance, RelationshipFilter filter) {
		for (RelationshipInstance relationship : relationships.values()) {
			if (!relationship.getRelationshipType().equalsIgnoreCase(filter.getRelationshipType()))
				continue;
			boolean asSource = instance.equals(relationship.getSourceReference())
					&& (filter.getSourceResourceFilter() == null || meets(instance, filter.getSourceResourceFilter()))
					&& meets(relationship.getTargetReference(), filter.getTargetResourceFilter());
			boolean asTarget = instance.equals(relationship.getTargetReference())
					&& (filter.getTargetResourceFilter() == null || meets(instance, filter.getTargetResourceFilter()))
					&& meets(relationship.getSourceReference(), filter.getSourceResourceFilter());
			if (asSource || asTarget)
				return true;
		}
		return false;
	}
}
