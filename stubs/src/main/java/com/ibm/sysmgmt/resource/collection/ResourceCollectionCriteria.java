/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.sysmgmt.resource.collection;

import java.util.ArrayList;
import java.util.List;

/** Asks for a collection: the resources and relationships of each criteria it holds. */
public class ResourceCollectionCriteria {
	private final List<ResourceListCriteria> resourceCriteria = new ArrayList<ResourceListCriteria>();
	private final List<RelationshipListCriteria> relationshipCriteria = new ArrayList<RelationshipListCriteria>();

	public void addResourceListCriteria(ResourceListCriteria criteria) {
		resourceCriteria.add(criteria);
	}

	public void addRelationshipListCriteria(RelationshipListCriteria criteria) {
		relationshipCriteria.add(criteria);
	}

	public List<ResourceListCriteria> getResourceListCriteria() {
		return resourceCriteria;
	}

	public List<RelationshipListCriteria> getRelationshipListCriteria() {
		return relationshipCriteria;
	}
}
