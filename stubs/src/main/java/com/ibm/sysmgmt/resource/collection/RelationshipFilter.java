/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.sysmgmt.resource.collection;

/** Selects relationships of a type whose ends meet the source and target filters, where set. */
public class RelationshipFilter {
	private final String relationshipType;
	private ResourceFilter sourceResourceFilter;
	private ResourceFilter targetResourceFilter;

	public RelationshipFilter(String relationshipType) {
		this.relationshipType = relationshipType;
	}

	public String getRelationshipType() {
		return relationshipType;
	}

	public ResourceFilter getSourceResourceFilter() {
		return sourceResourceFilter;
	}

	public void setSourceResourceFilter(ResourceFilter filter) {
		this.sourceResourceFilter = filter;
	}

	public ResourceFilter getTargetResourceFilter() {
		return targetResourceFilter;
	}

	public void setTargetResourceFilter(ResourceFilter filter) {
		this.targetResourceFilter = filter;
	}
}
