package com.ibm.seriesx.imm.statusmgr;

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
 * A client implementation of IUsmiClient.
 */

public class PlatformSecurityClient implements IUsmiClient {

    /**
     * The shared instance is created lazily in getInstance. The check and the assignment are not
     * synchronized.
     */
    public static PlatformSecurityClient client = null;

	private static final SecureRandom RANDOM = new SecureRandom();
    public static final String OPERATION_CONTEXT = "DEFAULT";
    /**
     * getSupportedRegistryTypes returns this array itself, so a caller that changes an element
     * changes it for every later caller.
     */
    private static final String[] registryTypes = new String[] {"localOS_auth_registry", "x509_auth_registry", "snmpv3_auth_registry", "snmp_auth_registry", "other_auth_registry" };
    private Logger logger = Activator.getLogger();
    private final static String CLASSNAME = PlatformSecurityClient.class.getName();
 
    /**
     * getTypes returns this array itself, not a copy.
     */
    private static String[] ACCESS_TYPES = new String[] { "CONSOLE", "CIM", "Secure CIM", "IPMI", "TELNET", "TELNET_SMASH", "SSH", "SNMP" };

    /**
     * Returns the shared instance, creating it on first use.
     */
	public static PlatformSecurityClient getInstance() {
    	// Two threads arriving here together can each create an instance, and the last assignment
    	// wins.
    	if ( client == null ) {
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
    
    public String getUserName(String accessInfo){
    	// If the CTS service is not bound, this is null. The resulting exception is caught below
    	// and the method returns null.
    	ICTS ctsService = Activator.getCTSService();
		try {
			List<IMapping> mappings = ctsService.getMapping("any_authenticated_user", accessInfo, OPERATION_CONTEXT);
			if ( mappings != null && mappings.size() > 0){
				// Only the first mapping is used. Any other mappings for the same target service
				// are ignored.
				IMapping mapping = mappings.get(0);
				IIdentity targetIdentity = mapping.getTargetUserIdentity();
				return targetIdentity.getUserPrincipal();
			}
			else {
				logger.log(Level.SEVERE, "No credential mapping exists for " + accessInfo);
				return null;
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Could not retrieve username for " + accessInfo);
			logger.throwing(CLASSNAME,"getUsername",e);
		}
		return null;    
    }    

    public char[] getPassword(String accessInfo){
    	ICTS ctsService = Activator.getCTSService();
		try {
			List<IMapping> mappings = ctsService.getMapping("any_authenticated_user", accessInfo, OPERATION_CONTEXT);
			if ( mappings != null && mappings.size() > 0){
				// The first mapping holding a password credential (type 1) is used; none gives null.
				for ( IMapping mapping : mappings ){
					IIdentity targetIdentity = mapping.getTargetUserIdentity();
					ICredential credential = targetIdentity.getCredential();
					if ( credential.getCredentialType() == 1){
						PasswordCredential pwdCred = (PasswordCredential)credential;
						return pwdCred.getPassword();
					}
				}
				return null;
			}
			else {
				logger.log(Level.SEVERE, "No credential mapping exists for " + accessInfo);
				return null;
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Could not retrieve password for " + accessInfo);
			logger.throwing(CLASSNAME,"getPassword",e);
		}
		return null;    
    }    
	
	// --------------- create and persist a credential  
	/**
	 * Method to set password based credential with the CTS Service
	 * @param accessInfo
	 * @param uid
	 * @param pwd
	 * @return whether the credential was stored
	 */
    public boolean setPasswordCredential(String accessInfo, String uid, String pwd) {

		//-- use the target service for account id  
    	ICTS ctsService = Activator.getCTSService();

		try {
			String registryID;
			String registryURL = accessInfo;

			if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"Creating auth registry for " + registryURL);}
			
			// Create a new auth registry based on the target URL
			registryID = ctsService.addAuthRegistry(registryURL, registryPassword(), "localOS_auth_registry");
			
			// Associate the target URL with the above auth registry
			ctsService.associateTargetServiceToAuthRegistry(accessInfo, registryID, true);
			
			if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"Successfully created auth registry " + registryID); }
			if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"Creating credential and identity for " + uid); }
	
			// Create a new credential built from the supplied password, then use this credential to register new source and target identities
	        PasswordCredential credential = new PasswordCredential(pwd.toCharArray());
    		// The same credential is used for both the fixed source principal
    		// "any_authenticated_user" and the target uid. Lookups in this class always query by
    		// that source principal.
    		String sourceIdentityId = ctsService.addIdentity("any_authenticated_user", credential, registryID);
    		String targetIdentityId = ctsService.addIdentity(uid, credential, registryID);
			
    		if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"Successfully created source identity " + sourceIdentityId + ", target identity " + targetIdentityId); }
			
			// Now map the new identities to the target service
    		if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"Creating mapping for " + uid); }
			if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"Source ID " + sourceIdentityId); }
			if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"Target ID " + targetIdentityId); }
			if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"Access info " + accessInfo); }
			if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"context " + OPERATION_CONTEXT); }
		    String mappingID = ctsService.addMapping(ctsService.getIdentityById(sourceIdentityId), ctsService.getIdentityById(targetIdentityId), accessInfo, OPERATION_CONTEXT);
    		
			if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"Successfully created mapping with ID: " + mappingID); }
			return true;
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Could not create credentials for " + accessInfo);
			logger.throwing(CLASSNAME,"setPasswordCredential",e);
		}
		return false;
    }

    /**
     * Retrieve certificate credential information from CTS based on the endpoint where the USMI System resource lives.
     * @param accessInfo - Target service URL used to store/retrieve the mapping
     * @return the X.509 credential, or null if none is mapped
     */
    public X509Credential getCertificateCredential(String accessInfo){
        ICTS ctsService = Activator.getCTSService();
		try {
			List<IMapping> mappings = ctsService.getMapping("any_authenticated_user", accessInfo, OPERATION_CONTEXT);
			if ( mappings != null && mappings.size() > 0){
				X509Credential certCredential;
				logger.log(Level.FINEST,"Mapping count " + mappings.size());
				// This returns the first mapping whose credential is X.509 (type 5). A list with
				// only password mappings gives null, and nothing is logged.
				for ( IMapping mapping: mappings ){
					IIdentity targetIdentity = mapping.getTargetUserIdentity();
					ICredential credential = targetIdentity.getCredential();
					// Type 5 is an X.509 credential
					if ( credential.getCredentialType() == 5 ){
						certCredential = (X509Credential)credential;
						logger.log(Level.FINEST,"Cert credential found");
						logger.log(Level.FINEST,"Location: " + certCredential.getKeystoreLocation());
						return certCredential;
					}
				}
				return null;
			}
			else {
				logger.log(Level.SEVERE, "No credential mapping exists for " + accessInfo);
				return null;
			}
		} catch(Exception e) {
			logger.log(Level.SEVERE, "Could not retrieve certificate for " + accessInfo);
			logger.throwing(CLASSNAME,"getCertificateCredential",e);
		}
		return null;
    }

    /**
     * @return whether the credential was stored
     */
    public boolean setCertificateCredential(String accessInfo, String uid, String keystoreLocation, char[] keystorePassword, String alias) {

		//-- use the target service for account id
    	ICTS ctsService = Activator.getCTSService();

		try {			
			String registryURL = accessInfo;
			String registryID;

			if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"Creating auth registry for " + registryURL);}
			
			// Create a new auth registry based on the target URL
			registryID = ctsService.addAuthRegistry(registryURL, keystorePassword, "x509_auth_registry");
			
			// Associate the target URL with the above auth registry
			ctsService.associateTargetServiceToAuthRegistry(accessInfo, registryID, true);
			
			if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"Successfully created auth registry " + registryID); }
			if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"Creating credential and identity for " + keystoreLocation + ", alias " + alias); }
	
			// Create a new credential built from the supplied keystore, then use this credential to register new source and target identities
	        X509Credential credential = new X509Credential(keystoreLocation, keystorePassword, alias);
    		String sourceIdentityId = ctsService.addIdentity("any_authenticated_user", credential, registryID);
    		String targetIdentityId = ctsService.addIdentity(uid, credential, registryID);
			
    		if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"Successfully created source identity " + sourceIdentityId + ", target identity " + targetIdentityId); }
			
			// Now map the new identities to the target service
    		if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"Creating mapping for " + uid); }
		    String mappingID = ctsService.addMapping(ctsService.getIdentityById(sourceIdentityId), ctsService.getIdentityById(targetIdentityId), accessInfo, OPERATION_CONTEXT);
    		
			if ( logger.isLoggable(Level.FINEST) ) { logger.log(Level.FINEST,"Successfully created mapping with ID: " + mappingID); }
			return true;
		} catch(Exception e) {
			// The stack trace is also printed to standard error.
			logger.log(Level.SEVERE, "Could not create credentials for " + accessInfo);
			logger.throwing(CLASSNAME,"setCertificateCredential",e);
			e.printStackTrace();
		}
		return false;
    }    
    
    // ---------------

	public void addCredential(String accessInfo, String userPrincipal, ICredential credential) {
		storeCredential(accessInfo, userPrincipal, credential);
	}

	/**
	 * Does the work of addCredential, and tells whether the credential was stored.
	 */
	private boolean storeCredential(String accessInfo, String userPrincipal, ICredential credential) {
        // The credential must wrap a non-null inner object. Both branches below cast that inner
        // object, not the credential itself.
        if (userPrincipal == null || credential == null || credential.getCredential() == null) {
        	logger.log(Level.SEVERE, "Attempting to set a credential that contains null members");
            return false;
        }

        int credentialType = credential.getCredentialType();

        // Type 1 is a password credential, type 5 an X.509 credential
 		if ( credentialType == 1) {
 			PasswordCredential password = (PasswordCredential)credential.getCredential();
 			// The password is turned into a String here, and setPasswordCredential then turns it
 			// back into a char array.
 			return setPasswordCredential(accessInfo, userPrincipal, String.valueOf(password.getPassword()) );
 		} else if ( credentialType == 5) {
 			X509Credential certificate = (X509Credential) credential.getCredential();
 			return setCertificateCredential(accessInfo, userPrincipal, certificate.getKeystoreLocation(),
 										certificate.getKeystorePassword(), certificate.getAlias());
 		} else {
        	logger.log(Level.WARNING, "Credential type is not supported: " + credentialType );
 		} 
 		return false;
	}
    
	public List<IIdentity> getCredentials(String accessInfo, List<Integer> credentialTypes) {
        boolean includePassword = false;
        boolean includeX509 = false;

        if (credentialTypes != null) {
            for (Iterator<Integer> i = credentialTypes.iterator(); i.hasNext(); ) {
                Integer credentialType = i.next();
                // This unboxes the element, so a null entry in the list throws
                // NullPointerException. That exception is not caught in this method.
                switch (credentialType) {
                    case 1: 
                        includePassword = true;
                        break;
                    case 5: 
                        includeX509 = true;
                        break;
                    default: 
                    	logger.log(Level.WARNING, "Credential type is not supported" );
                }
            }
        } else {
            // A null type list means getting both password and x509 mappings.
            includePassword = true;
            includeX509 = true;
        }

        List<IIdentity> identities = new ArrayList<IIdentity>();
 
        ICTS ctsService = Activator.getCTSService();
    	IMapping mapping;
 		try {
            // The X.509 identity is added before the password identity. So when both exist, X.509
            // is first in the result.
            if ( includeX509 ) {
     			mapping = ctsService.getMapping("any_authenticated_user", accessInfo, 5, OPERATION_CONTEXT);
     			if ( mapping != null )
     				identities.add(mapping.getTargetUserIdentity());
            }

            if (includePassword) {
     			mapping = ctsService.getMapping("any_authenticated_user", accessInfo, 1, OPERATION_CONTEXT);
     			if ( mapping != null )
     				identities.add(mapping.getTargetUserIdentity());
            }
		} catch (CTSException e) {
        	logger.log(Level.SEVERE, "Could not retrieve auth registries for " + accessInfo);
			logger.throwing(CLASSNAME,"getCredentialTypes",e);
			// A failed lookup gives null, so that callers can tell it from no credentials.
			return null;
		}
	
 		return identities;
	}
 	
	public String[] getSupportedRegistryTypes() {
	    return registryTypes;
	}
	
	public String[] getTypes() {
		return ACCESS_TYPES;
	}
 	
	public void removeAllCredentials(String accessInfo) {
		
		final String methodName = "removeAllCredentials(accessInfo)"; //$NON-NLS-1$
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASSNAME, methodName);
		}
		
		logger.log(Level.FINEST, "Removing CTS credentials for " + accessInfo);
		
		try {
			ICTS ctsService = Activator.getCTSService();
			// Every registry associated with the target service is removed. Failures are logged
			// only at FINER and are otherwise silent.
			List<IAuthRegistry> registries = ctsService.getAllAuthRegistriesByTargetService( accessInfo );
			if(registries != null) {
			   Iterator<IAuthRegistry> iter = registries.iterator();
				while(iter.hasNext()) {
					IAuthRegistry aReg = iter.next();
					ctsService.removeAuthRegistry(aReg.getRegistryId());
					if (logger.isLoggable(Level.FINEST)) {
						logger.log(Level.FINEST, "Successfully removed auth registryID: " + aReg.getRegistryId() + " for target service: " + accessInfo);
					}
				}
			}else{
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "No authentication registry found associated with the target service " + accessInfo);
				}	
			}
		} catch( Exception exception ) {
			if (logger.isLoggable(Level.FINER)){
				logger.throwing( CLASSNAME, methodName, exception );
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASSNAME, methodName);
		}    	    	
	}

	public void updateCredential(String accessInfo, String userPrincipal, ICredential credential) {
        if (userPrincipal == null || credential == null || credential.getCredential() == null) {
        	logger.log(Level.SEVERE, "Attempting to update a credential that contains null members");
            return;
        }
        // The registries of the existing credentials are read first and removed only once the new
        // credential is stored, so a failed store leaves the existing credentials in place.
        ICTS ctsService = Activator.getCTSService();
        try {
        	List<IAuthRegistry> registries = ctsService.getAllAuthRegistriesByTargetService(accessInfo);
        	if (storeCredential(accessInfo, userPrincipal, credential) && registries != null) {
        		for (IAuthRegistry registry : registries)
        			ctsService.removeAuthRegistry(registry.getRegistryId());
        	}
        } catch (Exception e) {
        	logger.log(Level.SEVERE, "Could not update credentials for " + accessInfo);
        	logger.throwing(CLASSNAME, "updateCredential", e);
        }
	}

	public void moveCredential(String oldAccessInfo, String newAccessInfo) {
		
		logger.entering( CLASSNAME, "moveCredential" );

		// Only password credentials are carried over
		ArrayList<Integer> credTypes = new ArrayList<Integer>();
		// Only password credentials (type 1) are moved. An X.509 mapping on the old target is
		// deleted by removeAllCredentials without being copied.
		credTypes.add(0, Integer.valueOf(1));
		
		List<IIdentity> identities = getCredentials(oldAccessInfo, credTypes);
		// A failed lookup moves nothing.
		if ( identities == null )
			return;
		
		boolean stored = true;
		for ( IIdentity identity : identities ) {
			stored &= this.storeCredential(newAccessInfo, identity.getUserPrincipal(), identity.getCredential());
		}
			
		// The old credentials are removed only once every one is stored at the new access info.
		if ( stored )
			this.removeAllCredentials(oldAccessInfo);

		logger.exiting( CLASSNAME, "moveCredential" );
	}

	public void copyCredential(String oldAccessInfo, String newAccessInfo) {
		
		logger.entering( CLASSNAME, "copyCredential" );

		// Only password credentials are carried over
		ArrayList<Integer> credTypes = new ArrayList<Integer>();
		// Only password credentials (type 1) are copied. The old target keeps all of its
		// credentials.
		credTypes.add(0, Integer.valueOf(1));

		List<IIdentity> identities = getCredentials(oldAccessInfo, credTypes);
		// A failed lookup copies nothing.
		if ( identities == null )
			return;
		
		for ( IIdentity identity : identities ) {
			this.addCredential(newAccessInfo, identity.getUserPrincipal(), identity.getCredential());
		}
			
		logger.exiting( CLASSNAME, "copyCredential" );
	}

}
