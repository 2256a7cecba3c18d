/* Stand-in for the systems-management server's type of this name, not the real one: written from the plug-ins' calls so they can run here. */
package com.ibm.usmi.server.security.cts.impl.credential.password;

import com.ibm.usmi.server.security.cts.services.ICredential;

/** A password credential, type 1. */
public class PasswordCredential implements ICredential {
	private final char[] password;

	public PasswordCredential(char[] password) {
		this.password = password;
	}

	public char[] getPassword() {
		return password;
	}

	@Override
	public int getCredentialType() {
		return 1;
	}

	@Override
	public ICredential getCredential() {
		return this;
	}
}
