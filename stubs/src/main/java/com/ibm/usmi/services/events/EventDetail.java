/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.events;

/** A plain event detail for the host to publish. */
public class EventDetail implements IEventDetail {
	private final String id;
	private final int dataType;
	private final Object data;

	public EventDetail(String id, int dataType, Object data) {
		this.id = id;
		this.dataType = dataType;
		this.data = data;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public int getDataType() {
		return dataType;
	}

	@Override
	public Object getData() {
		return data;
	}

	@Override
	public String toString() {
		return id + "(" + dataType + ")=" + data;
	}
}
