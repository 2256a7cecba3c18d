/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.events;

import java.util.List;

/** An event: a family and qualifiers, the managed element's id (MEID) and details. */
public interface IEvent {
	String getFamily();

	String[] getQualifiers();

	long getMEID();

	List<IEventDetail> getDetails();

	String getComponentInstance();

	String getComponentType();

	String getComponentCategory();

	String getConditionType();

	String getConditionValue();

	int getFlags();

	int getMode();

	String getSender();

	int getSeverity();

	String getTextTemplate();

	List<String> getTextSubstitutionVariables();

	String getEventDescriptor();
}
