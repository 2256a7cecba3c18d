/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.sysmgmt.resource.collection;

import java.util.Objects;

/** Points at a resource by its id and type; two references are equal when both are. */
public class ResourceReference {
	private String resourceId;
	private final String resourceType;

	public ResourceReference(String resourceId, String resourceType) {
		this.resourceId = resourceId;
		this.resourceType = resourceType;
	}

	public String getResourceId() {
		return resourceId;
	}

	/** The cache gives a resource its id when it stores it. */
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceType() {
		return resourceType;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ResourceReference
				&& Objects.equals(resourceId, ((ResourceReference) other).resourceId)
				&& Objects.equals(resourceType, ((ResourceReference) other).resourceType);
	}

	@Override
	public int hashCode() {
		return Objects.hash(resourceId, resourceType);
	}

	@Override
	public String toString() {
		return resourceType + "#" + resourceId;
	}
}
