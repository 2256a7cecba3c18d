/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.sysmgmt.resource.collection;

import java.util.Date;

/** The outcome of a discovery or query: state 3 failed, 5 done. */
public class ResourceCollectionStatus {
	private final int state;
	private final int percentComplete;
	private final Date date;

	public ResourceCollectionStatus() {
		this(0, 0, new Date());
	}

	public ResourceCollectionStatus(int state, int percentComplete, Date date) {
		this.state = state;
		this.percentComplete = percentComplete;
		this.date = date;
	}

	public int getState() {
		return state;
	}

	@Override
	public String toString() {
		return "state=" + state + " " + percentComplete + "% at " + date;
	}
}
