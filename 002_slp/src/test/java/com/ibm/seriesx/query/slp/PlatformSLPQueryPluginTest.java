/*
 * Starts PlatformSLPQueryPlugin in an embedded framework and checks its static getters. The user
 * agent, cache and CTS getters return the registered objects, and getResourceString gives back the
 * key "slp.missing" unchanged. The MEP query queue runs a submitted task. After stop, the getters
 * return null and the queue is terminated.
 */
package com.ibm.seriesx.query.slp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PlatformSLPQueryPluginTest {

	@Test
	public void startTracksServicesAndOpensTheQueueStopClosesThem() throws Exception {
		EmbeddedServer server = new EmbeddedServer("plugin");
		PlatformSLPQueryPlugin plugin = new PlatformSLPQueryPlugin();
		plugin.start(server.context);
		assertSame(plugin, PlatformSLPQueryPlugin.getDefault());
		assertSame(server.userAgent, PlatformSLPQueryPlugin.getUserAgentService());
		assertSame(server.cache, PlatformSLPQueryPlugin.getResourceCachingService());
		assertSame(server.cts, PlatformSLPQueryPlugin.getCTSService());
		assertEquals("slp.missing", PlatformSLPQueryPlugin.getResourceString("slp.missing"));
		ExecutorService queue = PlatformSLPQueryPlugin.getMepQueryQueue();
		// Submits a task and waits up to five seconds for its result, which shows the queue
		// accepts work while the plug-in runs.
		assertEquals("ran", queue.submit(() -> "ran").get(5, TimeUnit.SECONDS));

		plugin.stop(server.context);
		assertNull(PlatformSLPQueryPlugin.getDefault());
		assertNull(PlatformSLPQueryPlugin.getUserAgentService());
		assertNull(PlatformSLPQueryPlugin.getResourceCachingService());
		assertNull(PlatformSLPQueryPlugin.getCTSService());
		// The queue must already be terminated, not just shut down, when stop returns.
		assertTrue(queue.isTerminated());
		server.stop();
	}
}
