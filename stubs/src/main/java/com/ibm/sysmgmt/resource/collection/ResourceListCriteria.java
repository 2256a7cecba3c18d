/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.sysmgmt.resource.collection;

import java.util.ArrayList;
import java.util.List;

/** Asks for the resources that meet any of its filters. */
public class ResourceListCriteria {
	private final List<ResourceFilter> filters = new ArrayList<ResourceFilter>();

	public ResourceListCriteria() {
	}

	/** The resource of this id and type. */
	public ResourceListCriteria(String resourceId, String resourceType) {
		filters.add(new ResourceFilter(resourceId, resourceType));
	}

	public void addResourceFilter(ResourceFilter filter) {
		filters.add(filter);
	}

	public List<ResourceFilter> getResourceFilters() {
		return filters;
	}
}
