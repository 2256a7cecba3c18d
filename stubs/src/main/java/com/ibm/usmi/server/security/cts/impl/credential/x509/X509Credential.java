/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.server.security.cts.impl.credential.x509;

import com.ibm.usmi.server.security.cts.services.ICredential;

/** An X.509 certificate credential kept in a keystore, type 5. */
public class X509Credential implements ICredential {
	private final String keystoreLocation;
	private final char[] keystorePassword;
	private final String alias;

	public X509Credential(String keystoreLocation, char[] keystorePassword, String alias) {
		this.keystoreLocation = keystoreLocation;
		this.keystorePassword = keystorePassword;
		this.alias = alias;
	}

	public String getKeystoreLocation() {
		return keystoreLocation;
	}

	public char[] getKeystorePassword() {
		return keystorePassword;
	}

	public String getAlias() {
		return alias;
	}

	@Override
	public int getCredentialType() {
		return 5;
	}

	@Override
	public ICredential getCredential() {
		return this;
	}
}
