/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.sysmgmt.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Attributes to discover: entry i has the id ids[i], the type code types[i] and the protocol's
 * tag hints[i]. An attribute's value stays null until discovery fills it.
 */
public class PropertyHintList {
	private final String[] ids;
	private final int[] types;
	private final String[] hints;
	private final Map<String, Object> values = new HashMap<String, Object>();

	public PropertyHintList(String[] ids, int[] types, String[] hints) {
		this.ids = ids;
		this.types = types;
		this.hints = hints;
	}

	public Object getAttributeValue(String id) {
		return values.get(id);
	}

	public void setAttributeValue(String id, Object value) {
		values.put(id, value);
	}

	public String[] getIds() {
		return ids;
	}

	public int[] getTypes() {
		return types;
	}

	public String[] getHints() {
		return hints;
	}
}
