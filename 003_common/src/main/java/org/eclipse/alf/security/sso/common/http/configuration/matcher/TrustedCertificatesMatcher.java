/*
 * Decides whether an X.509 certificate chains to one of a held set of trusted certificates by
 * running PKIX path validation with those certificates as trust anchors. Certificates accumulate
 * through the constructors and addCertificate, and matches rebuilds the anchors from the set on
 * every call. An empty set accepts every non-null certificate. Failures during validation are
 * logged and reported as false rather than thrown.
 */
package org.eclipse.alf.security.sso.common.http.configuration.matcher;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class TrustedCertificatesMatcher extends AbstractMatcher implements Cloneable {

	private static final Logger log = Logger.getLogger(TrustedCertificatesMatcher.class);
	
	private Set<X509Certificate> trustedCertificates = new HashSet<X509Certificate>();
	
	public TrustedCertificatesMatcher(){
	}
	
	/**
	 * Copies the elements into this matcher's own set, so later changes to the caller's set do not
	 * affect it; null or empty input leaves the set empty.
	 */
	public TrustedCertificatesMatcher(Set<X509Certificate> trustedCertificates){
		if (trustedCertificates == null) return;
		if (trustedCertificates.size() == 0) return;
		
		for (X509Certificate cert : trustedCertificates){
			this.trustedCertificates.add(cert);
		}
	}
	
	/**
	 * Builds a new set holding the same certificate objects, so the two matchers' sets can be
	 * changed independently.
	 */
	public TrustedCertificatesMatcher(TrustedCertificatesMatcher other){
		super(other);
		this.resetInternal();
		
		if (other == null) return;
		
		if (other.trustedCertificates != null){
			for (X509Certificate otherCert : other.trustedCertificates){
				trustedCertificates.add(otherCert);
			}
		}
	}
	
	public void reset(){
		super.reset();
		
		this.resetInternal();
	}
	
	private void resetInternal(){
		trustedCertificates = new HashSet<X509Certificate>();
	}
	
	public void addCertificate(X509Certificate cert){
		if (cert == null) return;
		
		trustedCertificates.add(cert);
	}
	
	public boolean matches(X509Certificate cert){
		
		// a missing certificate never matches
		if (cert == null) return false;
		
		// empty set matches all certificates (used by default for initial configuration matchers)
		if (trustedCertificates.size() == 0) return true;
		
		// Each trusted certificate becomes an anchor with no name constraints; the set is
		// non-empty here because the empty case returned above.
		Set<TrustAnchor> trustedCertsSet = new HashSet<TrustAnchor>();
		for (X509Certificate matchCert : trustedCertificates){
			TrustAnchor ta = new TrustAnchor(matchCert, null);
			trustedCertsSet.add(ta);
		}
		
		PKIXParameters pkixParams = null;
		try {
			pkixParams = new PKIXParameters(trustedCertsSet);
		} catch (InvalidAlgorithmParameterException e) {
			final String errorMessage = "Cannot initialize PKIX parameters";
			log.error(errorMessage, e);
			return false;
		}
		// Uses the signature provider registered as "BC". Revocation checking is off, so a revoked
		// certificate still passes this check.
		pkixParams.setSigProvider("BC");
		pkixParams.setRevocationEnabled(false);
		
		// The path holds only the candidate certificate, so it must be issued directly by one of
		// the anchors; intermediate certificates are not searched for.
		List<X509Certificate> certPathList = new ArrayList<X509Certificate>();
		certPathList.add(cert);
	    CertPath certPath = null;
	    try {
			certPath = CertificateFactory.getInstance("X.509").generateCertPath(certPathList);
			
		} catch (CertificateException e) {
			final String errorMessage = "Cannot create certificate path";
			log.error(errorMessage, e);
			return false;
		}
	    
		try {
	    	CertPathValidator certPathValidator = CertPathValidator.getInstance("PKIX");
	    	PKIXCertPathValidatorResult certValidationResult = (PKIXCertPathValidatorResult)certPathValidator.validate(certPath, pkixParams);
	    	
	    	X509Certificate trustedCert = certValidationResult.getTrustAnchor().getTrustedCert();
	    	if (trustedCert != null) return true;
	    	else return false;
	    	
	    } catch (CertPathValidatorException e) {
			final String errorMessage = "Certificate validation failed: " + e.getMessage();
			log.error(errorMessage);
			return false;	
	    } catch (Exception e){
			final String errorMessage = "Certificate validation failed: " + e.getMessage();
			log.error(errorMessage, e);
			return false;	    	
	    }
	}
	
	
	/**
	 * Reports true whatever certificates are held.
	 */
	@Override
	public boolean isMatchAllMatcher(){
		return true;
	}

	/**
	 * Writes one line per certificate using its own toString; an empty set gives "".
	 */
	public String toString(){
		if (trustedCertificates != null){
			StringBuilder sb = new StringBuilder();
			for (X509Certificate cert : trustedCertificates){
				sb.append(cert.toString());
				sb.append('\n');
			}
			return sb.toString();
		}
		else{
			return "";
		}
	}
	
	@Override
	public Object clone() {
		return new TrustedCertificatesMatcher(this);
	}
}
