/*
 * Holds one named configuration value, which is either text or an Axiom OMElement, together with
 * its declared type and an optional element. The value's runtime class sets the ConfigParamType
 * whenever the value is set through the constructor or setValue. The typed getters rely on that
 * type to decide whether to convert the value or fall back to the caller's default. Equality and
 * hashing use the name alone, so parameters are compared and keyed by name.
 */
package org.eclipse.alf.security.sso.common.http.configuration;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.util.StringHelper;

public class ConfigParameter
			 implements Cloneable
{
	/**
	 * TEXT means the value is a String and OMELEMENT means it is an OMElement; UNKNOWN covers null
	 * and every other object.
	 */
	public static enum ConfigParamType
	{
		UNKNOWN,
		TEXT,
		OMELEMENT
	}
	
	/* Substitute types for simpleType=[VALUE] XSD declared parameters. */
	public class DeclaredTypes
	{
		public static final String XSD_STRING  = "xsd:string";
		public static final String XSD_ANYURI  = "xsd:anyURI";
		public static final String XSD_BOOLEAN = "xsd:boolean";
		
		/*
		 * Used to declare that a [VALUE] in an elementType is 
		 * encoded as an <xsd:string>.
		 */
		public static final String HTF_ENCSTRING = "htf:encstring";
	} 
	
	/**
	 * Must match the runtime class of value, because the getters cast value according to it; a
	 * call to setType alone can break that match.
	 */
	private ConfigParamType type = ConfigParamType.UNKNOWN;
    private String name;
    private String declaredType;
    
    private Object value;
    
    /**
     * Set only through setElement and never derived from value, so it can differ from an OMElement
     * held as the value.
     */
    private OMElement omConfigElement;

    public ConfigParameter()
    {
    	
    }
    
    /**
     * Copies field references, so the copy shares the same value object and element with src.
     */
    public ConfigParameter(ConfigParameter src)
    {
    	this.type             = src.type;
    	this.name             = src.name;
    	this.declaredType     = src.declaredType;
    	this.value            = src.value;
    	this.omConfigElement  = src.omConfigElement;
    }
    
    public ConfigParameter(String name, Object value)
    {
        this.name = name;
        this.value = value;
        
        // A null value fails both instanceof tests and gives UNKNOWN.
        if ( value instanceof OMElement )
        {
        	this.type = ConfigParamType.OMELEMENT;
        }
        else
        if ( value instanceof String )
        {
        	this.type = ConfigParamType.TEXT;
        }
        else
        {
        	this.type = ConfigParamType.UNKNOWN;
        }
    }
    
    /**
     * Gets the name of the parameter
     * @return name of parameter
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name of the parameter
     * @param name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Gets the declared type of the parameter
     * @return declaredType of parameter
     */
    public String getDeclaredType()
    {
        return declaredType;
    }

    /**
     * Sets the declared type of the parameter
     * @param declaredType
     */
    public void setDeclaredType(String declaredType)
    {
        this.declaredType = declaredType;
    }
    
    /**
     * Get the parameter element
     * @return OMElement
     */
    public OMElement getElement()
    {
        return this.omConfigElement;
    }

    /**
     * Set the parameter element
     * @param param OMElement
     */
    public void setElement(OMElement param)
    {
        this.omConfigElement = param;
    }
    
    /**
     * Gets the type of the value of the parameter
     * 
     * @return type of value of parameter
     */
    public ConfigParamType getType()
    {
        return this.type;
    }
    
    /**
     * Sets the type of the value of the parameter
     * 
     * @param type - type of value of parameter
     */
    public void setType(ConfigParamType type)
    {
        this.type = type;
    }

    /**
     * Gets the value of the parameter
     * @return value of parameter
     */
    public Object getValue()
    {
        return this.value;
    }

    /**
     * Sets the value of the parameter
     * @param value - value of parameter
     */
    public void setValue(Object value)
    {
        this.value = value;
        
        if ( value instanceof OMElement )
        {
        	this.type = ConfigParamType.OMELEMENT;
        }
        else
        if ( value instanceof String )
        {
        	this.type = ConfigParamType.TEXT;
        }
        else
        {
        	this.type = ConfigParamType.UNKNOWN;
        }
    }

    /**
     * Two parameters are equal when their names are equal, or when both names are null. Value and
     * type are ignored, which matches hashCode.
     */
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
           return false;
        }
        if (this == obj)
        {
            return true;
        }

        if (obj instanceof ConfigParameter)
        {
        	if (((ConfigParameter) obj).name != null)
        	{
        		return ((ConfigParameter) obj).name.equals(this.name);
        	}
        	else if (this.name == null)
        	{
        		return true;
        	}
        } 
        else
        {
        	return false;
        }
        return false;
    }
    
    public String getStringValue()
    {
    	return getStringValue(null);
    }
    
    /**
     * Text that StringHelper.isBlank rejects, and any non-TEXT value, returns sDefault.
     */
    public String getStringValue(String sDefault)
    {
    	if ( type == ConfigParamType.TEXT )
    	{
    		String s = (String) this.value;
    		
    		if ( StringHelper.isBlank(s) )
    		{
    			return sDefault;
    		}
    		else
    		{
    			return s;
    		}
    	}
    	else
    	{
    		return sDefault;
    	}
    }
    
    public Integer getIntValue(Integer nDefault)
    {
    	if ( type == ConfigParamType.TEXT )
    	{
    		String s = (String) this.value;
    		
    		if ( StringHelper.isBlank(s) )
    		{
    			return nDefault;
    		}
    		else
    		{
    			try {
    				// The text is not trimmed first, so "30" gives 30, while " 30" or "3x" throws
    				// NumberFormatException and returns nDefault.
    				return new Integer(s);
    			}
    			catch ( NumberFormatException e )
    			{
    				return nDefault;
    			}
    		}
    	}
    	else
    	{
    		return nDefault;
    	}
    }
    
    public Long getLongValue(Long nDefault)
    {
    	if ( type == ConfigParamType.TEXT )
    	{
    		String s = (String) this.value;
    		
    		if ( StringHelper.isBlank(s) )
    		{
    			return nDefault;
    		}
    		else
    		{
    			try {
    				// Numbers beyond the long range, such as "9223372036854775808", also fail to
    				// parse and return nDefault.
    				return new Long(s);
    			}
    			catch ( NumberFormatException e )
    			{
    				return nDefault;
    			}
    		}
    	}
    	else
    	{
    		return nDefault;
    	}
    }
    
    public Boolean getBooleanValue(Boolean boolDefault)
    {
    	if ( type == ConfigParamType.TEXT )
    	{
    		String s = (String) this.value;
    		
    		if ( StringHelper.isBlank(s) )
    		{
    			return boolDefault;
    		}
    		else
    		{
    			// true, yes and 1 map to TRUE, and false, no and 0 map to FALSE, ignoring case;
    			// anything else, such as "on", returns boolDefault.
    			if ( s.equalsIgnoreCase("true") )
    			{
    				return Boolean.TRUE;
    			}
    			else
    			if ( s.equalsIgnoreCase("false") )
    			{
    				return Boolean.FALSE;
    			}
    			else
    			if ( s.equalsIgnoreCase("yes") )
    			{
    				return Boolean.TRUE;
    			}
    			else
    			if ( s.equalsIgnoreCase("no") )
    			{
    				return Boolean.FALSE;
    			}
    			else
    			if ( s.equalsIgnoreCase("1") )
    			{
    				return Boolean.TRUE;
    			}
    			else
    			if ( s.equalsIgnoreCase("0") )
    			{
    				return Boolean.FALSE;
    			}
    			else
    			{
    				return boolDefault;
    			}
    		}
    	}
    	else
    	{
    		return boolDefault;
    	}
    }
    
    public OMElement getOMElementValue(OMElement elemDefault)
    {
    	if ( type == ConfigParamType.OMELEMENT )
    	{
    		return (OMElement) this.value;
    	}
    	else
    	{
    		return elemDefault;
    	}
    }

    /**
     * Joins name and value with '=', e.g. "timeout=30"; a null value prints as "null".
     */
    public String toString()
    {
        return this.name + '=' + this.value;
    }
    
    /**
     * Goes through the copy constructor, so the clone shares its value and element objects with
     * this one.
     */
    public Object clone()
    {
    	return new ConfigParameter(this);
    }
    
    public int hashCode()
    {
        return this.name == null ? 0 : this.name.hashCode();
    }
}
