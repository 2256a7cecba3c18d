/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.sysmgmt.resource.collection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A resource with its properties, kept by name. It is its own reference, so relationships built
 * before the cache stores it see the id the cache gives it.
 */
public class ResourceInstance extends ResourceReference {
	private final String resourceName;
	private final Map<String, Property> properties = new LinkedHashMap<String, Property>();

	public ResourceInstance(String resourceName, String resourceId, String resourceType) {
		super(resourceId, resourceType);
		this.resourceName = resourceName;
	}

	public String getResourceName() {
		return resourceName;
	}

	public ResourceReference getResourceReference() {
		return this;
	}

	public Property getProperty(String name) {
		return properties.get(name);
	}

	public Property[] getProperties() {
		return properties.values().toArray(new Property[properties.size()]);
	}

	/** Replaces the property of the same name; null does nothing. */
	public void setProperty(Property property) throws ResourceCollectionException {
		if (property != null)
			properties.put(property.getName(), property);
	}

	/** A copy with copies of the properties, so changing it changes nothing stored. */
	public ResourceInstance copy() {
		ResourceInstance copy = new ResourceInstance(resourceName, getResourceId(), getResourceType());
		for (Property property : properties.values())
			copy.properties.put(property.getName(), property.copy());
		return copy;
	}

	@Override
	public String toString() {
		return super.toString() + " " + resourceName + " " + properties.values();
	}
}
