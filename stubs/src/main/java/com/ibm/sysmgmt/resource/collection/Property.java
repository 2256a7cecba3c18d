/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.sysmgmt.resource.collection;

/** A named value of a resource or relationship; type is the server's property type code. */
public class Property {
	private final String name;
	private Object valueObject;
	private final int type;

	public Property(String name, Object valueObject, int type) throws ResourceCollectionException {
		if (name == null)
			throw new ResourceCollectionException("a property needs a name");
		this.name = name;
		this.valueObject = valueObject;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	/** The value as text, null for null. */
	public String getValue() {
		return valueObject == null ? null : valueObject.toString();
	}

	public Object getValueObject() {
		return valueObject;
	}

	public void setValue(Object valueObject) throws ResourceCollectionException {
		this.valueObject = valueObject;
	}

	Property copy() {
		Property copy = new Property(name, type);
		copy.valueObject = valueObject;
		return copy;
	}

	private Property(String name, int type) {
		this.name = name;
		this.type = type;
	}

	@Override
	public String toString() {
		return name + "=" + (valueObject instanceof Object[] ? java.util.Arrays.toString((Object[]) valueObject) : getValue());
	}
}
