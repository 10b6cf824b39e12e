package org.eclipse.alf.security.sso.common.token.saml.policy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds the name-identifier formats to reject for each name qualifier, and whether a name
 * identifier must be present at all.
 */
public class NameIdentifierPolicy extends BasePolicy implements Cloneable {

	private static final Logger log = Logger.getLogger( NameIdentifierPolicy.class );
	
	// Default policy settings
	
	public static final boolean DEFAULT_ENFORCED = true;
	public static final boolean DEFAULT_MUST_INCLUDE = true;
	
	// Encapsulated policy settings
	
	protected Map<String, Set<String>> disallowedNameIdentifierFormats;
	protected boolean mustInclude;

	/**
	 * Constructs and initializes all contained SAML name-identifier policy settings to their default values.
	 */
	public NameIdentifierPolicy() {
		reset();
	}

	/**
	 * Constructs and initializes all SAML name-identifier policy settings with the settings of the other given policy.
	 * 
	 * @param other The other given policy.
	 */
	public NameIdentifierPolicy( NameIdentifierPolicy other ) {
		super( other );
		
		// The reset runs first, so the fields start as a fresh empty map and the must-include
		// default. A null source keeps exactly those values.
		resetInternal();
		
		// other is null => used SAML-default policy.
		if( other == null ) {
			return;
		}

		// Each qualifier gets a new HashSet, so adding to or removing from a format set in the
		// copy leaves the source's sets unchanged. The format strings themselves are shared.
		if( other.disallowedNameIdentifierFormats != null ) {
			Iterator<Map.Entry<String, Set<String>>> it = other.disallowedNameIdentifierFormats.entrySet().iterator(); 
			if( it != null ) {
				while( it.hasNext() ) {
					Map.Entry<String,Set<String>> entry = it.next();
					String key = entry.getKey();
					Set<String> value = entry.getValue();
					Set<String> newvalue = new HashSet<String>();
					
					Iterator<String> it2 = value.iterator();
					while( it2 != null && it2.hasNext() ) {
						String s = it2.next();
						newvalue.add( s );
					}
					// Entries go into the empty map that resetInternal just created.
					disallowedNameIdentifierFormats.put( key, newvalue );
				}
			}
		} else {
			// A null map in the source stays null in the copy instead of becoming empty.
			this.disallowedNameIdentifierFormats = null;
		}
		// mustInclude is copied whether or not the source map was null.
		this.mustInclude = other.mustInclude;
	}

	/**
	 * Constructs and initializes all contained SAML name-identifier policy settings to their default values and sets the given context policy.
	 * 
	 * @param contextPolicy The SAML policy that holds this policy.
	 */
	public NameIdentifierPolicy( SAML1Policy contextPolicy ) {
		super( contextPolicy );
		
		resetInternal();
		
		if( log.isDebugEnabled() ) {
		}
	}

	/**
	 * Resets all SAML name-identifier settings to their default values.
	 */
	@Override
	public void reset() {
		super.reset();
		
		resetInternal();
	}
	
	/**
	 * Resets all SAML name-identifier settings to their default values.
	 */
	private void resetInternal() {
		// Default: empty disallowed list.
		this.disallowedNameIdentifierFormats = new HashMap<String,Set<String>>();
		// Default: Name-Identifier statement is mandatory.
		this.mustInclude = DEFAULT_MUST_INCLUDE;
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
	 * Gets the name-identifier formats of the security namespace the service provider or the authority disallows. 
	 * 
	 * @return The name-identifier formats, the service provider or the authority disallows. 
	 */
	public Map<String,Set<String>> getDisallowedNameIdentifierFormats() {
		// This returns the live map, so changes made by the caller alter this policy.
		return this.disallowedNameIdentifierFormats;
	}
	
	/**
	 * Gets the name-identifier format of the security namespace the service provider or the authority disallows. 
	 *
	 * @param nameQualifier The SAML NameQualifier
	 * 
	 * @return The name-identifier formats, the service provider or the authority disallows. 
	 */
	public Set<String> getDisallowedNameIdentifierFormats( String nameQualifier ) {
		// Returns null both when the qualifier has no entry and when it is mapped to null.
		return this.disallowedNameIdentifierFormats.get( nameQualifier );
	}
	
	/**
	 * Sets the name-identifier formats of the security namespace the service provider or the authority disallows. 
	 * 
	 * @param disallowedNameIdentifierFormats The name-identifier formats per name qualifier, which the service provider or the authority disallows.
	 */
	public void setDisallowedNameIdentifierFormats( Map<String,Set<String>> disallowedNameIdentifierFormats ) {
		// The map is stored by reference, not copied, so later changes by the caller show through
		// this policy.
		this.disallowedNameIdentifierFormats = disallowedNameIdentifierFormats;
	}
	
	/**
	 * Adds disallowed name-identifier formats of the security namespace the service provider or the authority disallows. 
	 * 
	 * @param nameQualifier The SAML NameQualifier
	 * @param disallowedNameIdentifierFormatsSet The name-identifier formats, which the service provider or the authority disallows.
	 */
	public void addDisallowedNameIdentifier( String nameQualifier, Set<String> disallowedNameIdentifierFormatsSet ) {
		// Any set already registered for the same qualifier is replaced, not merged. The given set
		// is stored by reference.
		this.disallowedNameIdentifierFormats.put( nameQualifier, disallowedNameIdentifierFormatsSet );
	}
	
	/**
	 * Gets the flag that specifies whether a name-identifier is mandatory.
	 * <p>
	 * This flag is intended to provide an option that the service-provider policy on SAML name-identifier statements can be ignored.
	 * Is must-include set to <code>true</code> all SAML authentication statements should contain a SAML name-identifier statement that specifies the identity of the authenticated subject.
	 * Is must-include set to <code>false</code> the service-provider does not take exception when a SAML authentication statements does not contain a SAML name-identifier statement.
	 * 
	 * @return <code>true</code>, if all SAML authentication statements should contain a SAML name-identifier statement that specifies the identity of the authenticated subject. <br>
	 * 		   <code>false</code>, if the service-provider does not take exception when a SAML authentication statements does not contain a SAML name-identifier statement.
	 */
	public boolean getMustInclude() {
		return this.mustInclude;
	}
	
	/**
	 * Sets the flag that specifies whether a name-identifier is mandatory.
	 * <p>
	 * This flag is intended to provide an option that the service-provider policy on SAML name-identifier statements can be ignored.
	 * Is must-include set to <code>true</code> all SAML authentication statements should contain a SAML name-identifier statement that specifies the identity of the authenticated subject.
	 * Is must-include set to <code>false</code> the service-provider does not take exception when a SAML authentication statements does not contain a SAML name-identifier statement.
	 * 
	 * @param mustInclude <code>true</code>, if all SAML authentication statements should contain a SAML name-identifier statement that specifies the identity of the authenticated subject. <br>
	 * 		   			<code>false</code>, if the service-provider does not take exception when a SAML authentication statements does not contain a SAML name-identifier statement.
	 */
	public void setMustInclude( boolean mustInclude ) {
		this.mustInclude = mustInclude;
	}
	
	/**
	 * Clones the NameIdentifierPolicy with all containing settings.
	 * 
	 * @return The cloned NameIdentifierPolicy instance.
	 */
	@Override
	public Object clone() {
		// The clone goes through the copy constructor, so it is deep down to the per-qualifier
		// sets.
		return new NameIdentifierPolicy( this );
	}
}
