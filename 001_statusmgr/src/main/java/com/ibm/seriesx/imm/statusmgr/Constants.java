/*
 * Package-private string constants naming resource types and relationship types.
 */
package com.ibm.seriesx.imm.statusmgr;

/**
 * Holds only static final strings and declares no methods.
 */
class Constants {
	static final String RESOURCETYPE_SERVER				= "Server";
	static final String RESOURCETYPE_OS					= "OperatingSystem";
	static final String RESOURCETYPE_MGMTCTRL			= "ManagementController";
	static final String RESOURCETYPE_RSAP				= "RemoteServiceAccessPoint";
	static final String RESOURCETYPE_CARD				= "Card";
	static final String RESOURCETYPE_CHASSIS			= "Chassis";
	static final String RESOURCETYPE_IP_PROTOCOL_ENDPOINT = "IPProtocolEndpoint";
	static final String RESOURCETYPE_LAN_ENDPOINT = "LANEndpoint";
	
	/**
	 * Relationship type names, all lower case, unlike the capitalized resource type names above.
	 */
	static final String RELATIONSHIPTYPE_CONTROLS		= "controls";
	static final String RELATIONSHIPTYPE_ACCESSEDVIA	= "accessedvia";
	static final String RELATIONSHIPTYPE_HOSTS			= "hosts";
}
