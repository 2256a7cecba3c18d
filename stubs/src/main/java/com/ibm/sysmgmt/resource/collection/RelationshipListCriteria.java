/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.sysmgmt.resource.collection;

import java.util.ArrayList;
import java.util.List;

/** Asks for the relationships that meet any of its filters. */
public class RelationshipListCriteria {
	private final List<RelationshipFilter> filters = new ArrayList<RelationshipFilter>();

	public void addRelationshipFilter(RelationshipFilter filter) {
		filters.add(filter);
	}

	public List<RelationshipFilter> getRelationshipFilters() {
		return filters;
	}
}
