/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.discovery.slp;

import com.ibm.sysmgmt.utils.PropertyHintList;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The server's SLP discovery step for one address: asks the device there for the attributes of
 * the first service type and, when it answers, hands the filled hint list to
 * createManageableElements. No answer, no call.
 */
public abstract class SLPDiscoveryQueueElement implements Runnable {
	private final String ipAddress;
	private final SLPConfigurationData config;

	protected SLPDiscoveryQueueElement(String ipAddress, SLPConfigurationData config) {
		this.ipAddress = ipAddress;
		this.config = config;
	}

	public abstract void createManageableElements(PropertyHintList[] discoveredAttributes);

	@Override
	public void run() {
		Map<String, String> answer = SLPNetwork.attributes(ipAddress, config.getServiceTypes()[0]);
		if (answer == null)
			return;
		PropertyHintList hints = config.getAttributeHintLists()[0];
		PropertyHintList filled = new PropertyHintList(hints.getIds(), hints.getTypes(), hints.getHints());
		for (int i = 0; i < hints.getIds().length; i++) {
			String text = answer.get(hints.getHints()[i]);
			if (text != null)
				filled.setAttributeValue(hints.getIds()[i], parse(hints.getTypes()[i], text.trim()));
		}
		createManageableElements(new PropertyHintList[] { filled });
	}

	/** Type 7 is an integer, 15 a boolean, 20 a list of text; the others are text. */
	private static Object parse(int type, String text) {
		switch (type) {
		case 7:
			return Integer.valueOf(text);
		case 15:
			return Boolean.valueOf(text);
		case 20:
			return Arrays.stream(text.split(",")).map(String::trim).toArray(String[]::new);
		default:
			return text;
		}
	}

	/** The list with this element's address moved first when it is in it. */
	protected String[] checkIpAddressList(String[] ipAddresses) {
		List<String> ordered = new ArrayList<String>(Arrays.asList(ipAddresses));
		if (ordered.remove(ipAddress))
			ordered.add(0, ipAddress);
		return ordered.toArray(new String[0]);
	}

	/** The reverse lookup of this element's address, or the address itself. */
	protected String getHostnameFromIp() {
		try {
			return InetAddress.getByName(ipAddress).getCanonicalHostName();
		} catch (Exception e) {
			return ipAddress;
		}
	}
}
