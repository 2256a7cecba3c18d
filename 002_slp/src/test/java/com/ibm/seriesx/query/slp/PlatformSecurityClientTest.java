/*
 * Tests the PlatformSecurityClient singleton against the CTS of one EmbeddedServer, which the
 * plug-in is started on before any test and stopped from after all of them. The client, plug-in
 * and server are static and shared, so each test works on its own 127.0.x addresses, and the one
 * test that sets refusal flags clears them again. The types helper turns the client's credential
 * list for an address into a "principal:typecode" string, which the tests compare to check
 * storing, filtering, updating, copying and moving.
 */
package com.ibm.seriesx.query.slp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.ibm.usmi.server.security.cts.impl.credential.password.PasswordCredential;
import com.ibm.usmi.server.security.cts.impl.credential.x509.X509Credential;
import com.ibm.usmi.server.security.cts.services.IIdentity;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The credential client, reaching the CTS through the started plug-in. */
public class PlatformSecurityClientTest {
	static EmbeddedServer server;
	static PlatformSLPQueryPlugin plugin = new PlatformSLPQueryPlugin();
	static PlatformSecurityClient client = PlatformSecurityClient.getInstance();

	@BeforeClass
	public static void startServer() throws Exception {
		server = new EmbeddedServer("credentials");
		plugin.start(server.context);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		plugin.stop(server.context);
		server.stop();
	}

	/**
	 * Builds a new certificate on each call; the client lists it with type code 5, as the asserts
	 * below show.
	 */
	static X509Credential certificate() {
		return new X509Credential("/keys/imm.jks", "storepw".toCharArray(), "imm");
	}

	/**
	 * Each identity is added as principal:type plus a space, and trim drops the last space, so two
	 * identities give for example "admin:5 USERID:1" and none gives "". The order is the client's
	 * own, and a null list returns every type.
	 */
	static String types(String accessInfo, List<Integer> types) {
		StringBuilder found = new StringBuilder();
		for (IIdentity identity : client.getCredentials(accessInfo, types))
			found.append(identity.getUserPrincipal()).append(':').append(identity.getCredential().getCredentialType()).append(' ');
		return found.toString().trim();
	}

	@Test
	public void storedPasswordReadsBack() {
		client.setPasswordCredential("https://127.0.0.5:5989", "USERID", "PASSW0RD");
		assertEquals("USERID", client.getUserName("https://127.0.0.5:5989"));
		assertEquals("PASSW0RD", String.valueOf(client.getPassword("https://127.0.0.5:5989")));
		assertNull(client.getUserName("https://127.0.0.6:5989"));

		client.setPasswordCredential("https://127.0.0.7:5989", "USERID", "PASSW0RD");
		List<String> passwords = server.cts.registryPasswords;
		// After the same user and password are stored for a second address, the last two entries
		// of the CTS's registryPasswords list must differ.
		assertNotEquals(passwords.get(passwords.size() - 2), passwords.get(passwords.size() - 1));
	}

	@Test
	public void certificateReadsBackAndIsNoPassword() {
		client.setCertificateCredential("https://127.0.1.5:5989", "admin", "/keys/imm.jks", "storepw".toCharArray(), "imm");
		X509Credential stored = client.getCertificateCredential("https://127.0.1.5:5989");
		assertEquals("/keys/imm.jks", stored.getKeystoreLocation());
		assertEquals("imm", stored.getAlias());
		// A certificate alone yields no password; a password stored afterwards at the same address
		// is then returned.
		assertNull(client.getPassword("https://127.0.1.5:5989"));
		client.setPasswordCredential("https://127.0.1.5:5989", "USERID", "PASSW0RD");
		assertEquals("PASSW0RD", String.valueOf(client.getPassword("https://127.0.1.5:5989")));
		client.setPasswordCredential("https://127.0.1.6:5989", "USERID", "PASSW0RD");
		assertNull(client.getCertificateCredential("https://127.0.1.6:5989"));
	}

	@Test
	public void addUpdateAndTypeListsOfCredentials() {
		String target = "https://127.0.2.5:5989";
		client.addCredential(target, "USERID", new PasswordCredential("PASSW0RD".toCharArray()));
		client.addCredential(target, "admin", certificate());
		assertEquals("admin:5 USERID:1", types(target, null));
		assertEquals("USERID:1", types(target, List.of(1)));
		assertEquals("admin:5", types(target, List.of(5)));
		// Type 3 matches neither stored credential, so the result is empty.
		assertEquals("", types(target, List.of(3)));

		// An update replaces everything stored for the address: the certificate goes too, leaving
		// only OTHER:1, and the next update with a certificate likewise leaves only admin:5.
		client.updateCredential(target, "OTHER", new PasswordCredential("new".toCharArray()));
		assertEquals("OTHER:1", types(target, null));
		assertEquals("new", String.valueOf(client.getPassword(target)));
		client.updateCredential(target, "admin", certificate());
		assertEquals("admin:5", types(target, null));

		// Three invalid requests follow: a null principal, a null credential, and a credential
		// whose getCredential returns null. None may change what is stored, so admin:5 remains.
		client.addCredential(target, null, new PasswordCredential("x".toCharArray()));
		client.updateCredential(target, "USERID", null);
		client.updateCredential(target, "USERID", new PasswordCredential(null) {
			@Override
			public PasswordCredential getCredential() {
				return null;
			}
		});
		assertEquals("admin:5", types(target, null));

		client.removeAllCredentials(target);
		assertEquals("", types(target, null));
	}

	@Test
	public void moveAndCopyCarryOnlyThePassword() {
		String old = "https://127.0.3.5:5989";
		client.setPasswordCredential(old, "USERID", "PASSW0RD");
		client.addCredential(old, "admin", certificate());

		// A copy leaves both credentials at the old address and gives the new one only the
		// password; the move below empties the old address.
		client.copyCredential(old, "https://127.0.3.6:5989");
		assertEquals("admin:5 USERID:1", types(old, null));
		assertEquals("USERID:1", types("https://127.0.3.6:5989", null));

		client.moveCredential(old, "https://127.0.3.7:5989");
		assertEquals("", types(old, null));
		assertEquals("USERID:1", types("https://127.0.3.7:5989", null));
		assertEquals("PASSW0RD", String.valueOf(client.getPassword("https://127.0.3.7:5989")));
	}

	@Test
	public void refusedStoresAndLookupsKeepTheStoredCredentials() {
		String target = "https://127.0.4.5:5989";
		client.setPasswordCredential(target, "USERID", "PASSW0RD");
		// While refuseStores and then refuseLookups are set, two updates and two moves must leave
		// USERID:1 at the target and nothing at the destination.
		server.cts.refuseStores = true;
		client.updateCredential(target, "OTHER", new PasswordCredential("new".toCharArray()));
		client.updateCredential(target, "admin", certificate());
		client.moveCredential(target, "https://127.0.4.6:5989");
		// Each flag is cleared right after use because the server is shared with the other tests.
		server.cts.refuseStores = false;
		server.cts.refuseLookups = true;
		client.moveCredential(target, "https://127.0.4.6:5989");
		server.cts.refuseLookups = false;

		assertEquals("USERID:1", types(target, null));
		assertEquals("PASSW0RD", String.valueOf(client.getPassword(target)));
		assertEquals("", types("https://127.0.4.6:5989", null));
	}
}
