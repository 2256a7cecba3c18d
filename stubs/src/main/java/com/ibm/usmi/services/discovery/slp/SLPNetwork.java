/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.discovery.slp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the IMM devices on the network, which are not rebuilt: it keeps, per address and
 * service type, the attributes (SLP tag to text) that a test or the host says a device
 * advertises. An address with nothing advertised does not answer.
 */
public class SLPNetwork {
	private static final Map<String, Map<String, String>> advertised = new ConcurrentHashMap<String, Map<String, String>>();

	public static void advertise(String address, String serviceType, Map<String, String> attributes) {
		advertised.put(address + " " + serviceType, new HashMap<String, String>(attributes));
	}

	/** The attributes the device at the address advertises for the service type, or null. */
	static Map<String, String> attributes(String address, String serviceType) {
		return advertised.get(address + " " + serviceType);
	}
}
