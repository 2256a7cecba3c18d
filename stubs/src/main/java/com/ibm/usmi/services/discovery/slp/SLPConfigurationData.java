/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.discovery.slp;

import com.ibm.sysmgmt.utils.PropertyHintList;

/** The service types to ask for, with one attribute hint list each. */
public class SLPConfigurationData {
	private final String[] serviceTypes;
	private final PropertyHintList[] attributeHintLists;

	public SLPConfigurationData(String[] serviceTypes, PropertyHintList[] attributeHintLists) {
		this.serviceTypes = serviceTypes;
		this.attributeHintLists = attributeHintLists;
	}

	public String[] getServiceTypes() {
		return serviceTypes;
	}

	public PropertyHintList[] getAttributeHintLists() {
		return attributeHintLists;
	}
}
