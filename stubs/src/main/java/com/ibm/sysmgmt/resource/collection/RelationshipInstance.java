/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.sysmgmt.resource.collection;

import java.util.LinkedHashMap;
import java.util.Map;

/** A typed link from a source resource to a target resource, with its own properties. */
public class RelationshipInstance {
	private String relationshipId;
	private final String relationshipType;
	private ResourceReference sourceReference;
	private ResourceReference targetReference;
	private final Map<String, Property> properties = new LinkedHashMap<String, Property>();

	public RelationshipInstance(String relationshipId, String relationshipType) {
		this.relationshipId = relationshipId;
		this.relationshipType = relationshipType;
	}

	public String getRelationshipId() {
		return relationshipId;
	}

	public void setRelationshipId(String relationshipId) {
		this.relationshipId = relationshipId;
	}

	public String getRelationshipType() {
		return relationshipType;
	}

	public ResourceReference getSourceReference() {
		return sourceReference;
	}

	public void setSourceReference(ResourceReference sourceReference) {
		this.sourceReference = sourceReference;
	}

	public ResourceReference getTargetReference() {
		return targetReference;
	}

	public void setTargetReference(ResourceReference targetReference) {
		this.targetReference = targetReference;
	}

	public Property getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(Property property) throws ResourceCollectionException {
		if (property != null)
			properties.put(property.getName(), property);
	}

	/** A copy whose ends are plain references and whose properties are copies. */
	public RelationshipInstance copy() {
		RelationshipInstance copy = new RelationshipInstance(relationshipId, relationshipType);
		copy.sourceReference = plain(sourceReference);
		copy.targetReference = plain(targetReference);
		for (Property property : properties.values())
			copy.properties.put(property.getName(), property.copy());
		return copy;
	}

	private static ResourceReference plain(ResourceReference reference) {
		return reference == null ? null
				: new ResourceReference(reference.getResourceId(), reference.getResourceType());
	}

	@Override
	public String toString() {
		return sourceReference + " " + relationshipType + " " + targetReference + " " + properties.values();
	}
}
