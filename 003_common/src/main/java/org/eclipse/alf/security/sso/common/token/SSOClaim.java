package org.eclipse.alf.security.sso.common.token;

import java.util.Set;

/**
 * A claim is identified by namespace URI plus local name, which is what equalName compares, while
 * its values can be held as one string or as a set. Extending Cloneable and making clone public
 * lets callers copy a claim through this interface. clone still returns Object, so callers have to
 * cast the result back to SSOClaim.
 */
public interface SSOClaim extends Cloneable {
	
    /**
     * Returns the Local Name of this Claim
     * 
     * @return the local name of this Claim
     */
    public String getName();
    
    
    /**
     * Sets the local name of this Claim
     * 
     * @param name the name of this Claim
     */
    public void setName(String name);

    
    /**
     * Returns the Namespace URI of this Claim
     * 
     * @return the namespace URI of this Claim
     */
    public String getNamespace();
    
    
    /**
     * Sets the Namespace URI of this Claim
     * 
     * @param namespace the namespace uri of this Claim
     */
    public void setNamespace(String namespace);
 
    
    /**
     * Returns the Value of this Claim if there is only one value.
     * If the returned value is null, it means you can get a list
     * of values from getValues() or the Claim has value different from String.
     * 
     * @return the value of this SSOClaim if there is only one string value, null otherwise
     */
    public String getValue();

    
    /**
     * Sets the Value of this SSOClaim
     * 
     * @param value the value of this SSOClaim
     */
    public void setValue(String value);
        
    
    /**
     * Returns the collections of String Values of this Claim
     * 
     * @return the collection of values of this Claim
     */
    public Set<String> getValues();
    
    
    /**
     * Sets the collections of String Values of this Claim
     * 
     * @param values the collection of values of this SSOClaim
     */
    public void setValues(Set<String> values);
    
    
    /**
     * Add a value to the collections of String Values of this Claim
     * 
     * @param value the String value to add to this Claim
     */
    public void addValue(String value);
    

    /**
     * Returns the lifetime of this Claim in seconds
     * 
     * @return the lifetime of this Claim in seconds
     */
    public long getLifetime();
    

    /**
     * Sets the lifetime of this Claim in seconds
     * 
     * @param lifetime the lifetime of this Claim in seconds
     */
    public void setLifetime(long lifetime);
    
    
    /**
     * Check the equality of the Namespace URIs and the Local Names of the two Claims
     * 
     * @param claim the Claim to compare with
     */
    public boolean equalName(SSOClaim claim);
    

    /**
     * Return a Clone of this SSOClaim
     */
    public Object clone();
    
    
}
