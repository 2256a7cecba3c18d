/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.director.statusmgr.providers;

import com.ibm.director.statusmgr.category.HardwareStatusCategory;
import com.ibm.usmi.services.events.IEventType;
import com.ibm.usmi.services.manageableelement.ManageableElementEvent;

import java.util.Vector;

/** The status manager's base class of hardware status providers. */
public abstract class DefaultHardwareStatusProviderSource {
	protected HardwareStatusCategory hwStatusCategory;

	public abstract void init(HardwareStatusCategory hwStatusCategory);

	public abstract void getStatus(ManageableElementEvent event);

	public abstract void gatherInitialStatus();

	public abstract void receivePublishEventType(IEventType eventType);

	@SuppressWarnings("rawtypes")
	public abstract void receivePublishList(Vector publishList);

	public abstract void receiveUnpublishEventType(IEventType eventType);

	public abstract void shutdown();
}
