/*
 * Drives PlatformSLPQuery against the started plug-in. holdServer caches a Server and registers
 * its endpoint, advertise publishes an IMM's SLP attributes at an address through SLPNetwork, and
 * query runs mepQuery for an oid and returns the state its listener reports. The tests then read
 * back the ManagementController, its access points, endpoints and links from the cache, and read
 * credentials through the client. discover runs the QuerySLPQE step directly on the calling
 * thread. The cache, endpoint registry and credentials are shared across the class, so each test
 * owns its own oid and address block. In these tests a completed query reports 5 and a failed one
 * reports 3.
 */
package com.ibm.seriesx.query.slp;

import static com.ibm.seriesx.query.slp.EmbeddedServer.link;
import static com.ibm.seriesx.query.slp.EmbeddedServer.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.utils.PropertyHintList;
import com.ibm.usmi.kernel.manageableelement.USMSManageableElementService;
import com.ibm.usmi.services.accesspoint.ServiceAccessPointStatusListener;
import com.ibm.usmi.services.discovery.slp.SLPConfigurationData;
import com.ibm.usmi.services.discovery.slp.SLPNetwork;
import com.ibm.usmi.services.manageableendpoint.ManageableEndpoint;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SLP queries of an IMM through the started plug-in, as the endpoint service runs them. */
public class PlatformSLPQueryTest {
	static EmbeddedServer server;
	static PlatformSLPQueryPlugin plugin = new PlatformSLPQueryPlugin();
	/**
	 * Used to store credentials before a query and to check where they end up afterwards.
	 */
	static PlatformSecurityClient client = PlatformSecurityClient.getInstance();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new EmbeddedServer("query");
		plugin.start(server.context);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		plugin.stop(server.context);
		server.stop();
	}

	static String uuid(long oid) {
		// Appends the oid to a fixed 28-character prefix, so a four-digit oid such as 3001 gives
		// 32 characters.
		return "D118EC11C4233F4285499FBB9590" + oid;
	}

	/** A Server in the cache for the endpoint with that oid, and the endpoint registered. */
	static ResourceInstance holdServer(long oid, String ip) throws Exception {
		ResourceCollection collection = new ResourceCollection();
		// The Server's SystemBoardUUID is the same string the IMM advertises as enclosure-uuid,
		// regrouped with hyphens into 8, 4, 4, 4 and 12 characters.
		ResourceInstance srv = resource(collection, "server-" + oid, "Server", "PrimaryHostName", ip,
				"SystemBoardUUID", uuid(oid).replaceAll("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
		server.cache.updateResourceCollection(collection);
		// The endpoint is registered with a null endpoint service, and its resource id is the
		// Server's.
		USMSManageableElementService.getInstance().register(new ManageableEndpoint(oid, srv.getResourceId(), server.cache, null));
		return srv;
	}

	/** The IMM at ip advertises its identity and the given attributes. */
	static void advertise(long oid, String ip, String... attributes) {
		// Map.of cannot be modified, so the defaults are copied into a HashMap that the extra
		// attributes can override.
		Map<String, String> advertised = new HashMap<String, String>(Map.of("type", "IMM", "serial-number", "KQ12345",
				"hostname", "imm-" + oid, "ip-address", ip, "enclosure-uuid", uuid(oid),
				"enclosure-machinetype-model", "7870AC1", "mac-address", "00:1a:64:00:00:01"));
		// Extra attributes come as name, value pairs and replace any default of the same name.
		for (int i = 0; i < attributes.length; i += 2)
			advertised.put(attributes[i], attributes[i + 1]);
		// A value of "-" marks an attribute to leave out. Collection.remove drops one entry with
		// that value, so ("enclosure-uuid", "-") removes enclosure-uuid, and one attribute is
		// omitted per call.
		advertised.values().remove("-");
		SLPNetwork.advertise(ip, Constants.IMM_SERVICE_TYPE, advertised);
	}

	static int query(long oid) {
		// The listener's single result is read back right after mepQuery returns.
		ServiceAccessPointStatusListener listener = new ServiceAccessPointStatusListener(1, 0);
		new PlatformSLPQuery().mepQuery(oid, listener);
		return listener.getResults().get(0).getStatus().getState();
	}

	/** Runs the discovery step for the endpoint on this thread and gives the status it reports. */
	static int discover(long oid, String ip) {
		SLPQueryProtocol protocol = new SLPQueryProtocol();
		ServiceAccessPointStatusListener listener = new ServiceAccessPointStatusListener(1, 0);
		// getTargetMEP first resolves the oid to its endpoint. The configuration holds
		// SLPQueryProtocol's service type and attribute hints, each in a one-element array.
		new QuerySLPQE(new PlatformSLPQuery().getTargetMEP(oid), ip, new SLPConfigurationData(new String[] {
				protocol.getServiceType() }, new PropertyHintList[] { protocol.getServiceAttributes() }), listener).run();
		return listener.getResults().get(0).getStatus().getState();
	}

	static ResourceInstance find(String type, String property, String value) throws Exception {
		// Resources lacking the property are skipped rather than dereferenced, and null is
		// returned if none matches.
		return Arrays.stream(server.resources(type)).filter(r -> r.getProperty(property) != null
				&& value.equals(r.getProperty(property).getValue())).findFirst().orElse(null);
	}

	/** The RSAPs whose AccessInfo names the address, by access type. */
	static Map<String, ResourceInstance> rsaps(String ip) throws Exception {
		// TreeMap keeps the access types in natural String order, so the key set prints in a fixed
		// order, with SNMP before Secure CIM because uppercase letters sort first.
		Map<String, ResourceInstance> found = new TreeMap<String, ResourceInstance>();
		for (ResourceInstance rsap : server.resources("RemoteServiceAccessPoint"))
			if (rsap.getProperty("AccessInfo").getValue().contains("//" + ip + ":"))
				found.put(rsap.getProperty("AccessType").getValue(), rsap);
		return found;
	}

	static String value(ResourceInstance resource, String property) {
		Property found = resource.getProperty(property);
		// Gives null for an absent property, so assertEquals can expect null for AccessClass or
		// AccessState.
		return found == null ? null : found.getValue();
	}

	@Test
	public void firstQueryCreatesTheControllerAndOneAccessPointPerPort() throws Exception {
		ResourceInstance srv = holdServer(3001, "127.0.10.2");
		// Seven port attributes give seven access points; rmcp-port becomes IPMI and http-port
		// becomes CONSOLE. With ssl-enabled false, CIM keeps the primary role.
		advertise(3001, "127.0.10.2", "cimxml-port-http", "5988", "cimxml-port-https", "5989", "ssl-enabled", "false",
				"rmcp-port", "623", "http-port", "80", "telnet-port-legacy", "23", "telnet-port-smash", "2323", "snmp-port", "161");
		assertEquals(5, query(3001));

		ResourceInstance mc = find("ManagementController", "Name", "imm-3001");
		assertEquals("127.0.10.2", value(mc, "PrimaryHostName"));
		assertEquals(1, server.links(mc, "controls", srv).length);
		Map<String, ResourceInstance> rsaps = rsaps("127.0.10.2");
		assertEquals("[CIM, CONSOLE, IPMI, SNMP, Secure CIM, TELNET, TELNET SMASH]", rsaps.keySet().toString());
		// Each row gives the type, URL, AccessClass and AccessState. With SSL off, Secure CIM and
		// CONSOLE are NotApplicable and the rest have no state.
		String[][] expected = { { "CIM", "http://127.0.10.2:5988", "com.ibm.usmi.systems.accesspoint.cim.cimprofilesap", null },
				{ "Secure CIM", "https://127.0.10.2:5989", "com.ibm.usmi.systems.accesspoint.cim.cimprofilesap", "NotApplicable" },
				{ "IPMI", "ipmi://127.0.10.2:623", "com.ibm.seriesx.accesspoint.bmc.ipmisap", null },
				{ "SNMP", "snmp://127.0.10.2:161", null, null }, { "TELNET", "telnet://127.0.10.2:23", null, null },
				{ "TELNET SMASH", "telnet://127.0.10.2:2323", null, null },
				{ "CONSOLE", "http://127.0.10.2:80", null, "NotApplicable" } };
		for (String[] sap : expected) {
			ResourceInstance rsap = rsaps.get(sap[0]);
			assertEquals(sap[1], value(rsap, "AccessInfo"));
			assertEquals(sap[2], value(rsap, "AccessClass"));
			assertEquals(sap[3], value(rsap, "AccessState"));
			// For each point, the controller hosts it and is accessed via it, and the Server is
			// accessed via it.
			assertEquals(1, server.links(mc, "hosts", rsap).length);
			assertEquals(1, server.links(mc, "AccessedVia", rsap).length);
			assertEquals(1, server.links(srv, "AccessedVia", rsap).length);
		}
	}

	@Test
	public void queryAfterTheImmMovedReplacesAccessPointsAndEndpoints() throws Exception {
		ResourceInstance srv = holdServer(3002, "127.0.11.2");
		advertise(3002, "127.0.11.2", "cimxml-port-http", "5988", "ssl-enabled", "false", "telnet-port-legacy", "23");
		assertEquals(5, query(3002));
		ResourceInstance mc = find("ManagementController", "Name", "imm-3002");
		// Endpoints and a credential at the old address are added, so the move can be checked for
		// them as well.
		ResourceCollection endpoints = new ResourceCollection();
		link(endpoints, mc, "hosts", resource(endpoints, null, "IPProtocolEndpoint", "Name", "127.0.11.2", "IPv4Address", "127.0.11.2"));
		link(endpoints, mc, "hosts", resource(endpoints, null, "LANEndpoint", "Name", "127.0.11.2", "IPv4Address", "127.0.11.2"));
		server.cache.updateResourceCollection(endpoints);
		client.setPasswordCredential("http://127.0.11.2:5988", "USERID", "PASSW0RD");

		// The Server's address changes in the cache first, and then the IMM advertises from the
		// new address.
		srv.setProperty(new Property("PrimaryHostName", "127.0.11.3", 1));
		ResourceCollection moved = new ResourceCollection();
		moved.addResourceInstance("Server", srv);
		server.cache.updateResourceCollection(moved);
		advertise(3002, "127.0.11.3", "cimxml-port-http", "5988", "ssl-enabled", "false", "telnet-port-legacy", "23");
		assertEquals(5, query(3002));

		assertEquals("127.0.11.3", value(find("ManagementController", "Name", "imm-3002"), "PrimaryHostName"));
		// No access point at the old address survives.
		assertEquals("{}", rsaps("127.0.11.2").toString());
		Map<String, ResourceInstance> rsaps = rsaps("127.0.11.3");
		assertEquals("http://127.0.11.3:5988", value(rsaps.get("CIM"), "AccessInfo"));
		assertEquals("telnet://127.0.11.3:23", value(rsaps.get("TELNET"), "AccessInfo"));
		assertEquals(1, server.links(srv, "accessedVia", rsaps.get("CIM")).length);
		// The credential has followed the CIM point to the new URL.
		assertEquals("USERID", client.getUserName("http://127.0.11.3:5988"));
		assertNull(client.getUserName("http://127.0.11.2:5988"));
		assertNull(find("IPProtocolEndpoint", "Name", "127.0.11.2"));
		assertNull(find("LANEndpoint", "Name", "127.0.11.2"));
		assertEquals("127.0.11.3", value(find("IPProtocolEndpoint", "Name", "127.0.11.3"), "IPv4Address"));
		// The LAN endpoint is recreated at the new address with the advertised MAC, which the held
		// endpoint did not have.
		assertEquals("00:1a:64:00:00:01", value(find("LANEndpoint", "Name", "127.0.11.3"), "MACAddress"));
	}

	@Test
	public void sslEnabledSwapsTheCimPrimaryAndCopiesTheCredential() throws Exception {
		ResourceInstance srv = holdServer(3003, "127.0.12.2");
		advertise(3003, "127.0.12.2", "cimxml-port-http", "5988", "cimxml-port-https", "5989", "ssl-enabled", "false");
		assertEquals(5, query(3003));
		client.setPasswordCredential("http://127.0.12.2:5988", "USERID", "PASSW0RD");

		// The attributes are advertised again at the same address, now with ssl-enabled true.
		advertise(3003, "127.0.12.2", "cimxml-port-http", "5988", "cimxml-port-https", "5989", "ssl-enabled", "true");
		assertEquals(5, query(3003));

		Map<String, ResourceInstance> rsaps = rsaps("127.0.12.2");
		// Primary and NotApplicable both swap from CIM to Secure CIM.
		assertEquals("true", server.links(srv, "AccessedVia", rsaps.get("Secure CIM"))[0].getProperty("Primary").getValue());
		assertEquals("false", server.links(srv, "AccessedVia", rsaps.get("CIM"))[0].getProperty("Primary").getValue());
		assertEquals("NotApplicable", value(rsaps.get("CIM"), "AccessState"));
		assertNull(value(rsaps.get("Secure CIM"), "AccessState"));
		// The credential is copied to the HTTPS URL and also stays on the HTTP one.
		assertEquals("USERID", client.getUserName("https://127.0.12.2:5989"));
		assertEquals("USERID", client.getUserName("http://127.0.12.2:5988"));
	}

	@Test
	public void attributesTheImmLeavesOutAreReportedNotThrown() throws Exception {
		holdServer(3008, "127.0.14.2");
		// Only one attribute is missing at a time, because each advertise starts again from the
		// defaults; either gap reports 3 and creates no controller.
		advertise(3008, "127.0.14.2", "enclosure-uuid", "-");
		assertEquals(3, discover(3008, "127.0.14.2"));
		advertise(3008, "127.0.14.2", "serial-number", "-");
		assertEquals(3, discover(3008, "127.0.14.2"));
		assertNull(find("ManagementController", "Name", "imm-3008"));

		// Without ssl-enabled, the outcome matches ssl-enabled false: CIM has no state and Secure
		// CIM is NotApplicable.
		advertise(3008, "127.0.14.2", "cimxml-port-http", "5988", "cimxml-port-https", "5989");
		assertEquals(5, discover(3008, "127.0.14.2"));
		assertNull(value(rsaps("127.0.14.2").get("CIM"), "AccessState"));
		assertEquals("NotApplicable", value(rsaps("127.0.14.2").get("Secure CIM"), "AccessState"));
	}

	@Test
	public void failuresReportStatusThree() throws Exception {
		// The oid 9999 was never registered.
		assertEquals(3, query(9999));
		// This endpoint names a Server id that is not in the cache.
		USMSManageableElementService.getInstance().register(new ManageableEndpoint(3006, "server-none", server.cache, null));
		assertEquals(3, query(3006));
		// The Server is cached with no properties, so there is no address to query.
		ResourceCollection unaddressed = new ResourceCollection();
		resource(unaddressed, "server-3007", "Server");
		server.cache.updateResourceCollection(unaddressed);
		USMSManageableElementService.getInstance().register(new ManageableEndpoint(3007, "server-3007", server.cache, null));
		assertEquals(3, query(3007));

		holdServer(3004, "127.0.13.2");
		// The IMM advertises without ip-address, so the query fails and no access points appear at
		// its address.
		advertise(3004, "127.0.13.2", "ip-address", "-", "cimxml-port-http", "5988", "ssl-enabled", "false");
		assertEquals(3, query(3004));
		assertEquals("{}", rsaps("127.0.13.2").toString());

		holdServer(3005, "127.0.13.5"); // nothing answers there: three tries of ten seconds
		assertEquals(3, query(3005));
		// The failed query leaves no access points at the unanswered address.
		assertTrue(rsaps("127.0.13.5").isEmpty());
	}
}
