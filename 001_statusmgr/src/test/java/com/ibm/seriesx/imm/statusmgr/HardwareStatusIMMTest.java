/*
 * Runs the status manager's IMM event handling end to end. The Activator starts in an embedded
 * framework, a query extension for Server/IMM records each endpoint oid it is asked to query, and
 * the HardwareStatusIMM provider is initialised until the event service reports a listener. Each
 * test caches one IMM with holdImm, publishes an event through EventService, waits on the queued
 * oid for the query extension to run, and only then inspects the cache and the stored credentials.
 * Each test owns its own oid and address block, because all tests share the one static server,
 * cache and credential client.
 */
package com.ibm.seriesx.imm.statusmgr;

import static com.ibm.seriesx.imm.statusmgr.EmbeddedServer.link;
import static com.ibm.seriesx.imm.statusmgr.EmbeddedServer.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.director.statusmgr.category.HardwareStatusCategory;
import com.ibm.sysmgmt.resource.collection.Property;
import com.ibm.sysmgmt.resource.collection.RelationshipFilter;
import com.ibm.sysmgmt.resource.collection.RelationshipInstance;
import com.ibm.sysmgmt.resource.collection.RelationshipListCriteria;
import com.ibm.sysmgmt.resource.collection.ResourceCollection;
import com.ibm.sysmgmt.resource.collection.ResourceCollectionStatus;
import com.ibm.sysmgmt.resource.collection.ResourceFilter;
import com.ibm.sysmgmt.resource.collection.ResourceInstance;
import com.ibm.sysmgmt.resource.collection.ResourceListCriteria;
import com.ibm.usmi.kernel.manageableelement.USMSManageableElementService;
import com.ibm.usmi.services.events.Event;
import com.ibm.usmi.services.events.EventDetail;
import com.ibm.usmi.services.events.EventService;
import com.ibm.usmi.services.manageableendpoint.ManageableEndpoint;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The status manager's IMM events, published through the event service as the server does. */
public class HardwareStatusIMMTest {
	static final String DHCP = "ManagementController.Ethernet.DHCPAssignment.Success";
	static EmbeddedServer server;
	/**
	 * The activator and the provider are shared by every test: they are started once in
	 * startServer and shut down in stopServer.
	 */
	static Activator activator = new Activator();
	static HardwareStatusIMM provider = new HardwareStatusIMM();
	/** The oids of the endpoints whose query extension ran. */
	static BlockingQueue<Long> queried = new LinkedBlockingQueue<Long>();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new EmbeddedServer("events");
		activator.start(server.context);
		// Each query of a Server endpoint through the IMM extension records the oid, then reports
		// discovery complete to the listener so that the query ends.
		server.mepService.addQueryExtension("Server", "IMM", (oid, listener) -> {
			queried.add(oid);
			listener.discoveryComplete("test", new ResourceCollectionStatus(5, 100, new Date()));
		});
		provider.init(new HardwareStatusCategory());
		// Blocks for up to ten seconds until one listener is registered, so the first event a test
		// publishes has a receiver.
		assertTrue(EventService.awaitListeners(1, 10000));
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// Tears down in the reverse order of setup: provider, then activator, then framework.
		provider.shutdown();
		activator.stop(server.context);
		server.stop();
	}

	/** Holds one IMM at the address, with a password credential for its CIM access point. */
	static void holdImm(long oid, String ip) throws Exception {
		// Builds the IMM shape the handler rewrites: a Server and a ManagementController both at
		// ip, a controls link from controller to server, three access points, and an IP endpoint
		// and a LAN endpoint.
		ResourceCollection imm = new ResourceCollection();
		ResourceInstance srv = resource(imm, "server-" + oid, "Server", "PrimaryHostName", ip);
		ResourceInstance mc = resource(imm, null, "ManagementController", "PrimaryHostName", ip);
		link(imm, mc, "controls", srv);
		for (String[] sap : new String[][] { { "CIM", "http://" + ip + ":5988" }, { "Secure CIM", "https://" + ip + ":5989" },
				{ "CONSOLE", "http://127.0.9." + oid % 100 + ":80" } }) {
			ResourceInstance rsap = resource(imm, null, "RemoteServiceAccessPoint", "AccessType", sap[0], "AccessInfo", sap[1]);
			link(imm, mc, "hosts", rsap);
			link(imm, mc, "accessedVia", rsap);
			// Only the CIM access point's accessedVia link from the Server gets Primary true; the
			// Secure CIM and CONSOLE links get false.
			link(imm, srv, "accessedVia", rsap).setProperty(new Property("Primary", sap[0].equals("CIM"), 15));
		}
		link(imm, mc, "hosts", resource(imm, null, "IPProtocolEndpoint", "Name", ip, "IPv4Address", ip));
		link(imm, mc, "hosts", resource(imm, null, "LANEndpoint", "Name", ip, "MACAddress", "00:1a:64:00:00:01"));
		// The whole collection goes into the cache in one update, before the credential and the
		// endpoint are registered.
		server.cache.updateResourceCollection(imm);
		// The credential is stored under the CIM access point's URL, so after a rewrite the tests
		// look for it under the new address.
		PlatformSecurityClient.getInstance().setPasswordCredential("http://" + ip + ":5988", "USERID", "PASSW0RD");
		// Registering the endpoint by oid lets an event's meid resolve to this Server, while an
		// oid that was never registered, such as 9999, has no endpoint.
		USMSManageableElementService.getInstance().register(new ManageableEndpoint(oid, "server-" + oid, server.cache, server.mepService));
	}

	static void publish(long meid, String family, String type, String detailId, int dataType, String... args) {
		// Joins the arguments as quoted, comma-separated values: ("eth0", "imm") becomes
		// "eth0","imm", and no arguments give an empty value.
		String quoted = args.length == 0 ? "" : "\"" + String.join("\",\"", args) + "\"";
		// The dotted type is split into segments, so DHCP becomes four parts:
		// ManagementController, Ethernet, DHCPAssignment and Success.
		EventService.publish(new Event(family, type.split("\\."), meid, List.of(new EventDetail(detailId, dataType, quoted))));
	}

	static void awaitQuery(long oid) throws InterruptedException {
		// Waits up to 20 seconds. On timeout, poll gives null and the assertion fails; a different
		// oid means some other query was queued first.
		assertEquals(Long.valueOf(oid), queried.poll(20, TimeUnit.SECONDS));
	}

	static ResourceInstance[] resources(String type) throws Exception {
		ResourceListCriteria criteria = new ResourceListCriteria();
		criteria.addResourceFilter(new ResourceFilter(type));
		return server.cache.getResources(criteria);
	}

	static ResourceInstance rsap(String accessInfo) throws Exception {
		// Returns the first RemoteServiceAccessPoint whose AccessInfo equals the URL, or null; the
		// callers dereference the result directly.
		for (ResourceInstance rsap : resources("RemoteServiceAccessPoint"))
			if (accessInfo.equals(rsap.getProperty("AccessInfo").getValue()))
				return rsap;
		return null;
	}

	static RelationshipInstance[] links(String sourceType, String type, ResourceInstance target) throws Exception {
		RelationshipFilter filter = new RelationshipFilter(type);
		// Sources are matched by type only and targets by id and type, so the result is every link
		// of that type from any resource of sourceType into that one access point.
		filter.setSourceResourceFilter(new ResourceFilter(sourceType));
		filter.setTargetResourceFilter(new ResourceFilter(target.getResourceId(), target.getResourceType()));
		RelationshipListCriteria criteria = new RelationshipListCriteria();
		criteria.addRelationshipFilter(filter);
		return server.cache.getRelationships(criteria);
	}

	static String snapshot() throws Exception {
		// Gives the string form of the listed resources, which tests compare before and after an
		// event or search for an address.
		return Arrays.toString(resources(null));
	}

	@Test
	public void dhcpAssignmentRewritesTheCachedImm() throws Exception {
		holdImm(2001, "127.0.1.2");
		publish(2001, "IMM", DHCP, "MESSAGEARGUMENTS", 9, "eth0", "imm", "example.com", "127.0.1.3", "255.0.0.0", "127.0.0.1");
		awaitQuery(2001);

		// No cached resource may still mention the old address anywhere in its string form.
		assertFalse(snapshot().contains("127.0.1.2"));
		for (String type : new String[] { "Server", "ManagementController" })
			assertEquals(1, Arrays.stream(resources(type)).filter(r -> "127.0.1.3".equals(r.getProperty("PrimaryHostName").getValue())).count());
		assertEquals(1, Arrays.stream(resources("IPProtocolEndpoint")).filter(r -> "127.0.1.3".equals(r.getProperty("IPv4Address").getValue())).count());
		// The LAN endpoint is found by its new Name and must keep the MAC address it was held
		// with.
		ResourceInstance lan = Arrays.stream(resources("LANEndpoint")).filter(r -> "127.0.1.3".equals(r.getProperty("Name").getValue())).findFirst().get();
		assertEquals("00:1a:64:00:00:01", lan.getProperty("MACAddress").getValue());

		ResourceInstance cim = rsap("http://127.0.1.3:5988");
		assertEquals("CIM", cim.getProperty("AccessType").getValue());
		// After the rewrite, the access point has a Port of 5988, a property that holdImm never
		// set.
		assertEquals("5988", cim.getProperty("Port").getValue());
		// Primary stays on the CIM access point after the move, and 292 checks that Secure CIM is
		// still false.
		assertEquals("true", links("Server", "accessedVia", cim)[0].getProperty("Primary").getValue());
		assertEquals(1, links("ManagementController", "accessedVia", cim).length);
		assertEquals(1, links("ManagementController", "hosts", cim).length);
		assertEquals("false", links("Server", "accessedVia", rsap("https://127.0.1.3:5989"))[0].getProperty("Primary").getValue());
		// The CONSOLE point, which is not at the IMM's address, is expected exactly once with its
		// address unchanged.
		assertEquals(1, Arrays.stream(resources("RemoteServiceAccessPoint")).filter(r -> r.getProperty("AccessInfo").getValue().equals("http://127.0.9.1:80")).count());

		// The credential can be read under the new CIM URL and is gone under the old one.
		assertEquals("USERID", PlatformSecurityClient.getInstance().getUserName("http://127.0.1.3:5988"));
		assertEquals("PASSW0RD", String.valueOf(PlatformSecurityClient.getInstance().getPassword("http://127.0.1.3:5988")));
		assertNull(PlatformSecurityClient.getInstance().getUserName("http://127.0.1.2:5988"));
	}

	@Test
	public void staticAssignmentReadsTheAddressFromTheThirdArgument() throws Exception {
		holdImm(2002, "127.0.2.2");
		publish(2002, "IMM", "ManagementController.Ethernet.StaticAssignment.Success", "MESSAGEARGUMENTS", 9,
				"eth0", "imm", "127.0.2.3", "255.0.0.0", "127.0.0.1");
		awaitQuery(2002);

		assertFalse(snapshot().contains("127.0.2.2"));
		assertEquals("CIM", rsap("http://127.0.2.3:5988").getProperty("AccessType").getValue());
		assertEquals("USERID", PlatformSecurityClient.getInstance().getUserName("http://127.0.2.3:5988"));
	}

	@Test
	public void aRefusedCacheWriteKeepsTheImmAndItsCredential() throws Exception {
		holdImm(2005, "127.0.5.2");
		String before = snapshot();
		// Writes are refused only for this one event, and refusal is switched back off once the
		// query has run, so later tests write normally.
		server.cache.refuseWrites = true;
		// Only four arguments are passed, and the address is still the fourth.
		publish(2005, "IMM", DHCP, "MESSAGEARGUMENTS", 9, "eth0", "imm", "example.com", "127.0.5.3");
		awaitQuery(2005);
		server.cache.refuseWrites = false;

		// A refused write must leave the cache exactly as it was, and the credential must still be
		// found under the old URL.
		assertEquals(before, snapshot());
		assertEquals("USERID", PlatformSecurityClient.getInstance().getUserName("http://127.0.5.2:5988"));
	}

	@Test
	public void resetRunsTheExtendedQuery() throws Exception {
		holdImm(2003, "127.0.3.2");
		String before = snapshot();
		// The reset event carries no arguments; the test only checks that the query runs and the
		// cache is unchanged.
		publish(2003, "IMM", "ManagementController.Reset.Initiated", "MESSAGEARGUMENTS", 9);
		awaitQuery(2003);
		assertEquals(before, snapshot());
	}

	@Test
	public void eventsTheCodeDropsLeaveTheCacheAsItWas() throws Exception {
		holdImm(2004, "127.0.4.2");
		String before = snapshot();
		// These are valid DHCP arguments, so each of the following events is wrong in exactly one
		// other respect.
		String[] dhcpArgs = { "eth0", "imm", "example.com", "127.0.4.3", "255.0.0.0" };
		// The event family is not IMM.
		publish(2004, "OTHER", DHCP, "MESSAGEARGUMENTS", 9, dhcpArgs);
		// The meid -1 matches no registered endpoint.
		publish(-1, "IMM", DHCP, "MESSAGEARGUMENTS", 9, dhcpArgs);
		// The oid 9999 was never registered.
		publish(9999, "IMM", DHCP, "MESSAGEARGUMENTS", 9, dhcpArgs);
		// The detail id is TEXT instead of MESSAGEARGUMENTS.
		publish(2004, "IMM", DHCP, "TEXT", 9, dhcpArgs);
		// The detail data type is 1 where the other events use 9.
		publish(2004, "IMM", DHCP, "MESSAGEARGUMENTS", 1, dhcpArgs);
		// This event type is not one that the DHCP and static assignment tests show being handled.
		publish(2004, "IMM", "ManagementController.Ethernet.Link.Down", "MESSAGEARGUMENTS", 9, dhcpArgs);
		// The address is the one already held, so there is nothing to rewrite, but a query is
		// still expected.
		publish(2004, "IMM", DHCP, "MESSAGEARGUMENTS", 9, "eth0", "imm", "example.com", "127.0.4.2");
		awaitQuery(2004); // the same address still refreshes the endpoint
		// A reset to default settings also triggers a query.
		publish(2004, "IMM", "ManagementController.Reset.DefaultSetting", "MESSAGEARGUMENTS", 9);
		awaitQuery(2004);
		assertEquals(before, snapshot());
		// Both queries for 2004 were consumed above, so an empty queue shows that none of the
		// dropped events led to a query.
		assertTrue(queried.isEmpty());
	}
}
