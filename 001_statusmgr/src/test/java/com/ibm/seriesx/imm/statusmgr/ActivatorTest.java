/*
 * Starts the Activator in an embedded OSGi framework and checks its static getters. While the
 * services stay registered, the getters return them. Once its registration goes away, the CTS
 * getter returns null. After stop, the getters return null.
 */
package com.ibm.seriesx.imm.statusmgr;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ActivatorTest {

	@Test
	public void gettersFollowTheTrackedServices() throws Exception {
		EmbeddedServer server = new EmbeddedServer("activator");
		Activator activator = new Activator();
		activator.start(server.context);
		assertSame(activator, Activator.getDefault());
		assertSame(server.mepService, Activator.getMEPService());
		assertSame(server.cache, Activator.getResourceCachingService());
		assertSame(server.clientService, Activator.getClientService());
		assertSame(server.cts, Activator.getCTSService());

		// Unregistering only the CTS shows that each getter follows its own service, because the
		// cache getter still returns its object.
		server.registrations.get(server.cts).unregister();
		assertNull(Activator.getCTSService());
		assertSame(server.cache, Activator.getResourceCachingService());

		activator.stop(server.context);
		assertNull(Activator.getDefault());
		assertNull(Activator.getMEPService());
		assertNull(Activator.getResourceCachingService());
		assertNull(Activator.getClientService());
		server.stop();
	}
}
