/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.kernel.manageableelement;

import com.ibm.usmi.services.manageableelement.IManageableElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The server's registry of manageable elements by object id. */
public class USMSManageableElementService {
	private static final USMSManageableElementService instance = new USMSManageableElementService();

	private final Map<Long, IManageableElement> elements = new ConcurrentHashMap<Long, IManageableElement>();

	public static USMSManageableElementService getInstance() {
		return instance;
	}

	public void register(IManageableElement element) {
		elements.put(element.getOID(), element);
	}

	/** The registered elements with those ids. */
	public List<IManageableElement> getByID(List<Long> oids) {
		List<IManageableElement> found = new ArrayList<IManageableElement>();
		for (Long oid : oids)
			if (elements.containsKey(oid))
				found.add(elements.get(oid));
		return found;
	}
}
