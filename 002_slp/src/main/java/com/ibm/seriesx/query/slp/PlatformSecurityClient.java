package com.ibm.seriesx.query.slp;

import com.ibm.usmi.client.services.IUsmiClient;
import com.ibm.usmi.server.security.cts.impl.credential.password.PasswordCredential;
import com.ibm.usmi.server.security.cts.impl.credential.x509.X509Credential;
import com.ibm.usmi.server.security.cts.services.CTSException;
import com.ibm.usmi.server.security.cts.services.IAuthRegistry;
import com.ibm.usmi.server.security.cts.services.ICTS;
import com.ibm.usmi.server.security.cts.services.ICredential;
import com.ibm.usmi.server.security.cts.services.IIdentity;
import com.ibm.usmi.server.security.cts.services.IMapping;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores and reads credentials through the plugin's CTS service, keyed by access info and the
 * "DEFAULT" operation context; every stored mapping goes from the wildcard source
 * "any_authenticated_user" to a target identity.
 */
public class PlatformSecurityClient implements IUsmiClient {
    	
    public static PlatformSecurityClient client = null;

	private static final SecureRandom RANDOM = new SecureRandom();

	public static final String OPERATION_CONTEXT = "DEFAULT";
	
	private static final String[] registryTypes =  { "localOS_auth_registry", "x509_auth_registry", "snmpv3_auth_registry", "snmp_auth_registry", "other_auth_registry" }; 

    /**
     * Trace or logger mechanism
     * Level value 	Description
     * SEVERE (highest value) 	This level indicates a serious failure. 
     * WARNING 	This level indicates a potential problem. 
     * INFO 	This is a message level for informational messages
     * CONFIG 	This level is for static configuration messages. 
     * FINE
     * FINER
     * FINEST (lowest value) 	Most detailed information. 
     */
    private Logger logger = PlatformSLPQueryPlugin.getLogger();
    
    private static final String CLASSNAME = PlatformSecurityClient.class.getName();

	private static String[] ACCESS_TYPES = {
    	"CONSOLE", "CIM", "Secure CIM", "IPMI", "TELNET", "TELNET_SMASH", "SSH", "SNMP"
    };
 
    /**
     * Lazy singleton without synchronization, so two threads racing on the first call can each
     * build an instance; the last write to client wins.
     */
    public static PlatformSecurityClient getInstance() {
    	if (client == null ){
    		client = new PlatformSecurityClient();
    	}
    	
    	return client;
    }

    /**
     * A new random password for an auth registry, so that no two registries share one. Nothing
     * reads it back.
     */
    private static char[] registryPassword() {
    	byte[] secret = new byte[18];
    	RANDOM.nextBytes(secret);
    	return Base64.getEncoder().encodeToString(secret).toCharArray();
    }
   
    /**
     * Get user name credential for accessing the target service.
     * 
     * @param accessInfo access info
     * @return the user principal, or null if none is mapped
     */
    public String getUserName(String accessInfo ) {
        String userName = null;
        
        ICTS ctsService = PlatformSLPQueryPlugin.getCTSService();
		
		try {
			// Only the first mapping is read, so with several mappings for one access info the
			// returned user depends on the order the CTS service gives them back.
			List<IMapping> mappings = ctsService.getMapping("any_authenticated_user", accessInfo, OPERATION_CONTEXT);
			
			if (mappings != null && mappings.size() > 0) {
			    IMapping mapping = mappings.get(0);
                IIdentity targetIdentity = mapping.getTargetUserIdentity();
                userName = targetIdentity.getUserPrincipal();
            } else {
                // An empty or null mapping list and a thrown exception both end with a null
                // return, so callers cannot tell "not configured" from "lookup failed".
                logger.log( Level.SEVERE, "No credential mapping exists for " + accessInfo );
            }
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not retrieve username for " + accessInfo );
			logger.throwing(CLASSNAME, "getUsername", e);
		}
        
        return userName;
    }

    /**
     * Get password credential for accessing the target service.
     * 
     * @param accessInfo access info
     * @return the password, or null if no password credential is mapped
     */
    public char[] getPassword(String accessInfo ) {
  	
        char[] passwd = null;
        
        ICTS ctsService = PlatformSLPQueryPlugin.getCTSService();
		
		try {
			List<IMapping> mappings = ctsService.getMapping("any_authenticated_user", accessInfo, OPERATION_CONTEXT);
			
			if (mappings != null && mappings.size() > 0) {
                // take the first mapping holding a password credential (type 1)
                for (IMapping mapping : mappings) {
                    IIdentity targetIdentity = mapping.getTargetUserIdentity();
                    ICredential credential = targetIdentity.getCredential();
                    if ( credential.getCredentialType() == 1 ) {
                        PasswordCredential pc = (PasswordCredential) credential;
                        passwd = pc.getPassword();
                        break;
                    }
                }
            } else {
                logger.log( Level.SEVERE, "No credential mapping exists for " + accessInfo );
            }
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not retrieve password for " + accessInfo );
			logger.throwing(CLASSNAME, "getPassword", e);
		}
        
        return passwd;
    }

    /**
     * Set password credential for accessing the target service.
     * 
     * @param accessInfo access info
     * @return whether the credential was stored
     */
    public boolean setPasswordCredential(String accessInfo, String uid, String pwd )  {
    	
        ICTS ctsService = PlatformSLPQueryPlugin.getCTSService();
		
		// 1. create an authentication registry for the access info
		// 2. associate the auth registry with the target service so it can be retrieved by its access info
		// 3. create source and target identities holding the password credential
		// 4. create a mapping between source and target identity for the access info and operation context

        try {
			// create auth registry
			String registryURL = accessInfo;
			logger.log( Level.FINEST, "Creating auth registry for " + registryURL );
			// Each call registers a new auth registry, so storing twice for the same access info
			// leaves two registries and two mappings; removeAllCredentials clears every registry
			// tied to the target service.
			String registryID = ctsService.addAuthRegistry(registryURL, registryPassword(), "localOS_auth_registry" );
			// The association is what lets removeAllCredentials find this registry later through
			// getAllAuthRegistriesByTargetService.
			ctsService.associateTargetServiceToAuthRegistry( accessInfo, registryID, true );
			logger.log( Level.FINEST, "Successfully created auth registry " + registryID );
			
			// create identities
			logger.log( Level.FINEST, "Creating credential and identity for " + uid );
			
			// Generate a credential
			PasswordCredential credential = new PasswordCredential(pwd.toCharArray());
			
			// Add the wildcard source identity to the auth registry
			String sourceIdentityId = ctsService.addIdentity( "any_authenticated_user", credential, registryID );
			
			// Add the target identity to the auth registry
			String targetIdentityId = ctsService.addIdentity( uid, credential, registryID );
			logger.log( Level.FINEST, "Successfully created source identity " + sourceIdentityId + ", target identity " + targetIdentityId);
			
			// create mapping
			logger.log( Level.FINEST, "Creating mapping for " + uid );
			logger.log( Level.FINEST, "Source ID " + sourceIdentityId );
			logger.log( Level.FINEST, "Target ID " + targetIdentityId );
			logger.log( Level.FINEST, "Access info " + accessInfo );
			logger.log( Level.FINEST, "context " + OPERATION_CONTEXT );
			// Steps must run in this order: the mapping needs both identity IDs, and the
			// identities need the registry ID. A failure partway leaves the earlier objects
			// stored, and false is returned.
			String id = ctsService.addMapping(ctsService.getIdentityById(sourceIdentityId), ctsService.getIdentityById(targetIdentityId), accessInfo, OPERATION_CONTEXT);
			logger.log( Level.FINEST, "Successfully created mapping with ID: " + id );
			return true;
		} catch (Exception e) {
			logger.log( Level.SEVERE, "Could not create credentials for " + accessInfo );
			logger.throwing(CLASSNAME, "setPasswordCredential", e);
		}
		return false;
    }

    /**
     * Get certificate credential for accessing the target service.
     * 
     * @param accessInfo access info
     * @return X509Credential object
     */
    public X509Credential getCertificateCredential(String accessInfo ) {
        
        X509Credential cc = null;
        
        ICTS ctsService = PlatformSLPQueryPlugin.getCTSService();
		
		try {
			List<IMapping> mappings = ctsService.getMapping("any_authenticated_user", accessInfo, OPERATION_CONTEXT);
			
			if (mappings != null && mappings.size() > 0) {
				logger.log(Level.FINEST, "Mapping count " +mappings.size());
				// take the first mapping holding an X.509 certificate credential (type 5)
				for (IMapping mapping : mappings) {
					IIdentity targetIdentity = mapping.getTargetUserIdentity();
                    ICredential credential = targetIdentity.getCredential();
                    if (credential.getCredentialType() == 5) { 
                    	cc = (X509Credential) credential;
                    	logger.log(Level.FINEST, "Cert credential found" );
                    	logger.log(Level.FINEST, "Location: " +cc.getKeystoreLocation());

                    	break;
                    }
				}
            } else {
                logger.log( Level.SEVERE, "No credential mapping exists for " + accessInfo );
            }
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Could not retrieve certificate for " + accessInfo );
			logger.throwing(CLASSNAME, "getCertificateCredential", e);
		}
        
        return cc;
    }

    /**
     * Set certificate credential for accessing the target service.
     * 
     * @param accessInfo access info
     * @return whether the credential was stored
     */
    public boolean setCertificateCredential(String accessInfo, String uid, String keystoreLocation, char[] keystorePassword, String alias )  {
    	
        ICTS ctsService = PlatformSLPQueryPlugin.getCTSService();
		
		// 1. create an authentication registry for the access info
		// 2. associate the auth registry with the target service so it can be retrieved by its access info
		// 3. create source and target identities holding the certificate credential
		// 4. create a mapping between source and target identity for the access info and operation context

        try {
			// create auth registry
			String registryURL = accessInfo;
			logger.log( Level.FINEST, "Creating auth registry for " + registryURL );
			// The keystore password also serves as the registry password here, where the password
			// path uses a random one.
			String registryID = ctsService.addAuthRegistry(registryURL, keystorePassword, "x509_auth_registry" );
			ctsService.associateTargetServiceToAuthRegistry( accessInfo, registryID, true );
			logger.log( Level.FINEST, "Successfully created auth registry " + registryID );
			
			// create identities
			logger.log( Level.FINEST, "Creating credential and identity for " + keystoreLocation + ", alias " +alias);
			
			// Generate a credential
			X509Credential credential = new X509Credential(keystoreLocation, keystorePassword, alias);
			
			// Add the wildcard source identity to the auth registry
			String sourceIdentityId = ctsService.addIdentity( "any_authenticated_user", credential, registryID );
			
			// Add the target identity to the auth registry
			String targetIdentityId = ctsService.addIdentity( uid, credential, registryID );
			logger.log( Level.FINEST, "Successfully created source identity " + sourceIdentityId + ", target identity " + targetIdentityId);
			
			// create mapping
			logger.log( Level.FINEST, "Creating mapping for " + uid );
			String id = ctsService.addMapping(ctsService.getIdentityById(sourceIdentityId), ctsService.getIdentityById(targetIdentityId), accessInfo, OPERATION_CONTEXT);
			logger.log( Level.FINEST, "Successfully created mapping with ID: " + id );
			return true;
		} catch (Exception e) {
			// the stack trace also goes to standard error
			logger.log( Level.SEVERE, "Could not create credentials for " + accessInfo );
			logger.throwing(CLASSNAME, "setCertificateCredential", e);
			e.printStackTrace();
		}
		return false;
    }


	/**
	 * Add the given credential for the given access info and operation context.
	 * This corresponds to a create operation on an instance of IMapping for the given access info and operation context.
	 */
	@Override
	public void addCredential(String accessInfo, String userPrincipal, ICredential credential) {
		storeCredential(accessInfo, userPrincipal, credential);
	}

	/**
	 * Does the work of addCredential, and tells whether the credential was stored.
	 */
	private boolean storeCredential(String accessInfo, String userPrincipal, ICredential credential) {
		// The ICredential passed in is a wrapper: the concrete password or certificate object
		// comes from getCredential(), not the argument itself.
		if (userPrincipal == null || credential == null || credential.getCredential() == null) {
			logger.log(Level.SEVERE, "Attempting to set a credential that contains null members");
		} else {
			int credentialType = credential.getCredentialType();
			if (credentialType == 1) {
				PasswordCredential password = (PasswordCredential) credential.getCredential();
				// The char array becomes a String and is turned back into a char array inside
				// setPasswordCredential.
				return setPasswordCredential(accessInfo, userPrincipal, String.valueOf(password.getPassword()));
			} else if (credentialType == 5) {
				X509Credential certificate = (X509Credential) credential.getCredential();
				return setCertificateCredential(accessInfo, userPrincipal, certificate.getKeystoreLocation(), certificate.getKeystorePassword(), certificate.getAlias());
			} else {
				logger.log(Level.WARNING, "Credential type is not supported: " + credentialType);
			}
		}
		return false;
	}

	/**
	 * Get the credentials for the given access info and operation context.
	 * This corresponds to a query operation on an instance of IMapping for the given access info and operation context.
	 * @return the list of credentials for the given access info and operation context, an empty list when there are no credentials,
	 * or null when the lookup failed
	 * 
	 * @param credentialTypes is list of credentials types, currently only the password (1) and X.509 certificate (5) types
	 * are supported. If it is null then all supported types are requested and the list of identities can be of size up to two (the password and the certificate)
	 */
	@Override
	public List<IIdentity> getCredentials(String accessInfo, List<Integer> credentialTypes) {
		boolean includePassword = false;
		boolean includeX509 = false;

		if (credentialTypes != null) {
			// iterate through the given types
			for (Integer credentialType : credentialTypes) {
				// A null element in credentialTypes throws NullPointerException on unboxing, and
				// it is not caught here.
				switch(credentialType) {
					case 1:
						includePassword = true;
						break;
					case 5:
						includeX509 = true;
						break;
					// An unsupported type is skipped; a list holding only unsupported types sets
					// neither flag and returns an empty list.
					default:
						logger.log(Level.WARNING, "Credential type is not supported");
				}
			}
		} else {
			// no types, include everything
			includePassword = true;
			includeX509 = true;
		}

        List<IIdentity> identities = new ArrayList<>();
        ICTS ctsService = PlatformSLPQueryPlugin.getCTSService();
		try {
			// The certificate identity is added before the password identity, so for a null type
			// list the result has at most two entries in that order.
			if (includeX509) {
				// try to get the certificate if it exists
				IMapping mapping = ctsService.getMapping("any_authenticated_user", accessInfo, 5, OPERATION_CONTEXT);
				if (mapping != null) {
					identities.add(mapping.getTargetUserIdentity());
				}
			}		
			if (includePassword) {
				// try to get the password if it exists
				IMapping mapping = ctsService.getMapping("any_authenticated_user", accessInfo, 1, OPERATION_CONTEXT);
				if (mapping != null) {
					identities.add(mapping.getTargetUserIdentity());
				}
			}
		} catch (CTSException e) {
			logger.log(Level.SEVERE, "Could not retrieve auth registries for " + accessInfo);
			logger.throwing(CLASSNAME, "getCredentialTypes", e);
			return null;
		}

		return identities;
	}
	
    public String[] getSupportedRegistryTypes() {
    	return registryTypes;
    }

    
	@Override
	public String[] getTypes() {
		return ACCESS_TYPES;
	}


	@Override
	public void removeAllCredentials(String accessInfo) {

		final String methodName = "removeAllCredentials(accessInfo)";
 		if (logger.isLoggable(Level.FINER)) {
 	    	logger.entering(CLASSNAME, methodName);
 		}

        logger.log(Level.FINEST, "Removing CTS credentials for " +accessInfo);
        try {
        	ICTS ctsSvc = PlatformSLPQueryPlugin.getCTSService();
        	// Removing the registry is taken to remove its identities and mappings with it;
        	// nothing else here deletes them.
        	List<IAuthRegistry> aRegList = ctsSvc.getAllAuthRegistriesByTargetService(accessInfo);
			if ( aRegList != null ) {
				Iterator<IAuthRegistry> iter = aRegList.iterator();
				while ( iter.hasNext() ) {
					IAuthRegistry aReg = iter.next();
					ctsSvc.removeAuthRegistry(aReg.getRegistryId() );
					if ( logger.isLoggable(Level.FINEST)) {
						logger.log(Level.FINEST, "Successfully removed auth registryID: " +aReg.getRegistryId() +" for target service: " + accessInfo );
					}
				}
			}
			else {
	       		if (logger.isLoggable(Level.FINEST)) {
	       			logger.log(Level.FINEST, "No authentication registry found associated with the target service " + accessInfo);
	       		} // end framework tracing
			}
		} catch (Exception exception) {
	 		// Exceptions are dropped silently unless FINER tracing is on.
	 		if (logger.isLoggable(Level.FINER)) {
 	    	 		logger.throwing(CLASSNAME, methodName, exception);
 			}
		}

 		if (logger.isLoggable(Level.FINER)) {
 	    	logger.exiting(CLASSNAME, methodName);
 		}
	}


	/**
	 * Update the credential for the given access info.
	 * This corresponds to an add operation of a new instance of ICredential on the given access info,
	 * followed, once it is stored, by a remove operation on the instances that were there before.
	 */
	@Override
	public void updateCredential(String accessInfo, String userPrincipal, ICredential credential) {
		// The same null checks as addCredential run first so the existing credentials are not
		// removed when the add would be rejected.
		if (userPrincipal == null || credential == null || credential.getCredential() == null) {
			logger.log(Level.SEVERE, "Attempting to update a credential that contains null members");
		} else {
			// The registries of the existing credentials are read first and removed only once the
			// new credential is stored, so a failed store leaves the existing credentials in place.
			ICTS ctsSvc = PlatformSLPQueryPlugin.getCTSService();
			try {
				List<IAuthRegistry> aRegList = ctsSvc.getAllAuthRegistriesByTargetService(accessInfo);
				if (this.storeCredential(accessInfo, userPrincipal, credential) && aRegList != null) {
					for (IAuthRegistry aReg : aRegList) {
						ctsSvc.removeAuthRegistry(aReg.getRegistryId());
					}
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Could not update credentials for " + accessInfo);
				logger.throwing(CLASSNAME, "updateCredential", e);
			}
		}
	}


	/**
	 * Move the credentials from the old access info to the new access info.
	 * This corresponds to an add operation of the password credentials on the new access info
	 * followed, once all are stored, by a remove operation on all instances of ICredential on the old access info.
	 */
	@Override
	public void moveCredential(String oldAccessInfo, String newAccessInfo) {
        logger.entering(CLASSNAME, "moveCredential");

        ArrayList<Integer> credTypes = new ArrayList<>();
        credTypes.add(1);
		// Only password credentials (type 1) are read, so certificates on the old access info are
		// deleted by the removal and not carried over.
		List<IIdentity> identities = getCredentials(oldAccessInfo, credTypes);
		// a failed lookup moves nothing
		if (identities == null) {
			return;
		}

		boolean stored = true;
		for (IIdentity identity : identities) {
			stored &= storeCredential(newAccessInfo, identity.getUserPrincipal(), identity.getCredential());
		}

		// The removal comes after every credential is stored anew, so a failed store leaves the old
		// ones in place.
		if (stored) {
			removeAllCredentials(oldAccessInfo);
		}
		
        logger.exiting(CLASSNAME, "moveCredential");
	}

	@Override
	public void copyCredential(String oldAccessInfo, String newAccessInfo) {
		logger.entering(CLASSNAME, "copyCredential");
		
		ArrayList<Integer> credTypes = new ArrayList<>();
        credTypes.add(1);
		// Like moveCredential, only password credentials are copied; the old access info keeps
		// everything it has.
		List<IIdentity> identities = getCredentials(oldAccessInfo, credTypes);
		// a failed lookup copies nothing
		if (identities == null) {
			return;
		}

		for (IIdentity identity : identities) {
			addCredential(newAccessInfo, identity.getUserPrincipal(), identity.getCredential());
		}

		logger.exiting(CLASSNAME, "copyCredential");
	}
}
