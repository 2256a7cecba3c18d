/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.events;

import java.util.List;

/** A plain event for the host to publish; the fields the plug-ins only log are left empty. */
public class Event implements IEvent {
	private final String family;
	private final String[] qualifiers;
	private final long meid;
	private final List<IEventDetail> details;

	public Event(String family, String[] qualifiers, long meid, List<IEventDetail> details) {
		this.family = family;
		this.qualifiers = qualifiers;
		this.meid = meid;
		this.details = details;
	}

	@Override
	public String getFamily() {
		return family;
	}

	@Override
	public String[] getQualifiers() {
		return qualifiers;
	}

	@Override
	public long getMEID() {
		return meid;
	}

	@Override
	public List<IEventDetail> getDetails() {
		return details;
	}

	@Override
	public String getComponentInstance() {
		return null;
	}

	@Override
	public String getComponentType() {
		return null;
	}

	@Override
	public String getComponentCategory() {
		return null;
	}

	@Override
	public String getConditionType() {
		return null;
	}

	@Override
	public String getConditionValue() {
		return null;
	}

	@Override
	public int getFlags() {
		return 0;
	}

	@Override
	public int getMode() {
		return 0;
	}

	@Override
	public String getSender() {
		return null;
	}

	@Override
	public int getSeverity() {
		return 0;
	}

	@Override
	public String getTextTemplate() {
		return null;
	}

	@Override
	public List<String> getTextSubstitutionVariables() {
		return List.of();
	}

	@Override
	public String getEventDescriptor() {
		return null;
	}

	@Override
	public String toString() {
		return family + "." + String.join(".", qualifiers) + " meid=" + meid + " " + details;
	}
}
