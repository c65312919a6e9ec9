package com.ibm.gsk.ikeyman.keystore.entry;

import java.security.PrivateKey;

/**
 * A certificate request made by the tool, with its private key, kept in a key database until the
 * certificate authority's answer is received. The request is signed anew from its request info
 * each time it is asked for, so a change to the request info shows in the request.
 */
public interface CertificateRequestKeyItem extends CertificateRequestItem {
	/**
	 * @return the private key of the request
	 */
	public PrivateKey getPrivateKey();
}
