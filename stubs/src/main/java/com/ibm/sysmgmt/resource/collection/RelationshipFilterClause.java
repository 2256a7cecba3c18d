/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.sysmgmt.resource.collection;

import java.util.ArrayList;
import java.util.List;

/** Relationship filters that must all be met (INTERSECTION, the one operator the plug-ins use). */
public class RelationshipFilterClause {
	public static final int INTERSECTION = 1;

	private final List<RelationshipFilter> filters = new ArrayList<RelationshipFilter>();

	public RelationshipFilterClause(int operator) {
	}

	public void addRelationshipFilter(RelationshipFilter filter) {
		filters.add(filter);
	}

	public List<RelationshipFilter> getRelationshipFilters() {
		return filters;
	}
}
