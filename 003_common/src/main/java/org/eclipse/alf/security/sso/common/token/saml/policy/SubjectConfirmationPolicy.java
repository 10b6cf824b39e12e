package org.eclipse.alf.security.sso.common.token.saml.policy;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds the extra subject-confirmation methods that are accepted beyond the SAML-core ones. The
 * set starts empty.
 */
public class SubjectConfirmationPolicy extends BasePolicy implements Cloneable {

	private static final Logger log = Logger.getLogger( SubjectConfirmationPolicy.class );
	
	// Default policy settings
	
	public static final boolean DEFAULT_ENFORCED = true;
	
	// Encapsulated policy settings
	
	protected Set<String> allowedConfirmationMethods;

	/**
	 * Constructs and initializes all contained SAML subject-confirmation policy settings to their default values.
	 */
	public SubjectConfirmationPolicy() {
		reset();
	}

	/**
	 * Constructs and initializes all contained SAML subject-confirmation policy settings with the settings of the other given policy.
	 * 
	 * @param other The other given policy.
	 */
	public SubjectConfirmationPolicy( SubjectConfirmationPolicy other ) {
		super( other );
		
		// The reset runs first, so a null source yields an empty method set.
		resetInternal();
		
		// other is null => used SAML-default policy.
		if( other == null ) {
			return;
		}

		// A new HashSet is built, so the copy's method set is independent of the source's. The
		// method strings themselves are shared.
		if( other.allowedConfirmationMethods != null ) {
			this.allowedConfirmationMethods = new HashSet<String>();
			Iterator<String> it = other.allowedConfirmationMethods.iterator(); 
			if( it != null ) {
				while( it.hasNext() ) {
					String s = it.next();
					this.allowedConfirmationMethods.add( s );
				}
			}
		} else {
			// A null set in the source stays null in the copy instead of becoming empty.
			this.allowedConfirmationMethods = null;
		}
	}

	/**
	 * Constructs and initializes all contained SAML subject-confirmation policy settings to their default values and sets the given context policy.
	 * 
	 * @param contextPolicy The SAML policy that holds this policy.
	 */
	public SubjectConfirmationPolicy( SAML1Policy contextPolicy ) {
		super( contextPolicy );
		
		resetInternal();
		
		if( log.isDebugEnabled() ) {
		}
	}

	/**
	 * Resets all SAML subject-confirmation settings to their default values.
	 */
	@Override
	public void reset() {
		super.reset();
		
		resetInternal();
	}
	
	/**
	 * Resets all SAML subject-confirmation settings to their default values.
	 */
	private void resetInternal() {
		// Default: empty allowed list.
		this.allowedConfirmationMethods = new HashSet<String>();
	}
	
	/**
	 * Gets whether the SAML policy is enforced by default.
	 * 
	 * @return <code>true</code>, if the SAML policy is enforced by default. <br>
	 * 		   <code>false</code>, otherwise.
	 */
	public static boolean getIsEnforcedByDefault() {
		return DEFAULT_ENFORCED;
	}
	
	/**
	 * Gets a set of subject-confirmation methods the service provider or the authority accepts that are not part of the SAML-core subject-confirmation namespace.
	 * 
	 * @return A set of subject-confirmation methods the service provider or the authority accepts that are not part of the SAML-core subject-confirmation namespace.
	 */
	public Set<String> getAllowedConformationMethods() {
		// This returns the live set, so changes made by the caller alter this policy.
		return this.allowedConfirmationMethods;
	}
	
	/**
	 * Sets a set of subject-confirmation methods the service provider or the authority accepts that are not part of the SAML-core subject-confirmation namespace.
	 * 
	 * @param allowedConfirmationMethods A set of subject-confirmation methods the service provider or the authority accepts that are not part of the SAML-core subject-confirmation namespace.
	 */
	public void setAllowedConformationMethods( Set<String> allowedConfirmationMethods ) {
		// The set is stored by reference. If it is null, a later addAllowedConformationMethods
		// throws NullPointerException.
		this.allowedConfirmationMethods = allowedConfirmationMethods;
	}

	/**
	 * Add a subject-confirmation method the service provider or the authority accepts that is not part of the SAML-core subject-confirmation namespace.
	 * 
	 * @param confirmationMethod A subject-confirmation method the service provider or the authority accepts that is not part of the SAML-core subject-confirmation namespace.
	 */
	public void addAllowedConformationMethods( String confirmationMethod ) {
		// Duplicate methods are ignored, so the set holds each method once.
		if( !allowedConfirmationMethods.contains( confirmationMethod ) ) {
			this.allowedConfirmationMethods.add( confirmationMethod );
		}
	}
	
	/**
	 * Clones the SubjectConfirmationPolicy with all containing settings.
	 * 
	 * @return The cloned SubjectConfirmationPolicy instance.
	 */
	@Override
	public Object clone() {
		// The clone goes through the copy constructor, so it receives its own method set.
		return new SubjectConfirmationPolicy( this );
	}
}
