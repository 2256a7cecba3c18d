/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.sysmgmt.resource.collection;

import java.util.ArrayList;
import java.util.List;

/** Relationship filters joined by an operator; INTERSECTION means all must be met. */
public class RelationshipFilterClause {
	public static final int INTERSECTION = 1;

	private final int operator;
	private final List<RelationshipFilter> filters = new ArrayList<RelationshipFilter>();

	public RelationshipFilterClause(int operator) {
		this.operator = operator;
	}

	public void addRelationshipFilter(RelationshipFilter filter) {
		filters.add(filter);
	}

	public int getOperator() {
		return operator;
	}

	public List<RelationshipFilter> getRelationshipFilters() {
		return filters;
	}
}
