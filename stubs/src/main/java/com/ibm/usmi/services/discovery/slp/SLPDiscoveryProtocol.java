/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.services.discovery.slp;

import java.io.Serializable;

/** Names a discovery protocol by id and type. */
public class SLPDiscoveryProtocol implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String protocolId;
	private String protocolType;

	public SLPDiscoveryProtocol(String protocolId) {
		this.protocolId = protocolId;
	}

	public void setProtocolType(String protocolType) {
		this.protocolType = protocolType;
	}

	@Override
	public String toString() {
		return protocolType + ":" + protocolId;
	}
}
