/*
 * Maps parameter names to ConfigParameter objects in one ConcurrentHashMap. It exposes them
 * through named helper methods and through the Map and Iterable interfaces, all of which delegate
 * to that backing map. A map can start empty, be copied from another map with each parameter
 * cloned, or be built from an Axiom element by ConfigParameterMapBuilder. The add methods key each
 * entry by the parameter's own name, but put and putAll accept any key.
 */
package org.eclipse.alf.security.sso.common.http.configuration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.http.configuration.builder.ConfigParameterMapBuilder;
import org.eclipse.alf.security.sso.common.util.StringHelper;

public class ConfigParameterMap 
			 implements Cloneable,
			 		    Map<String,ConfigParameter>,
			 		    Iterable<ConfigParameter>
{
    private static final Logger log = Logger.getLogger(ConfigParameterMap.class);
    
    /* -- BEGIN: Instance Variables -- */
    protected Map<String,ConfigParameter> parameters = new ConcurrentHashMap<String,ConfigParameter>();
    /* -- END:   Instance Variables -- */
    
    public ConfigParameterMap()
    {
    	reset();
    }
    
    /**
     * Each parameter is cloned, so later name or type changes on the source parameters do not
     * reach this copy, though the value objects themselves stay shared.
     */
    public ConfigParameterMap(ConfigParameterMap src)
    {
    	reset();
    	Iterator<String> it = src.parameters.keySet().iterator();
    	
    	while ( it.hasNext() )
    	{
    		String paramName = it.next();
    		ConfigParameter param = src.parameters.get(paramName);
    		ConfigParameter clonedParam = (ConfigParameter) param.clone();
    		parameters.put(paramName,clonedParam);
    	}
    }
    
    public ConfigParameterMap(OMElement paramEl)
    {
    	reset();
    	
    	ConfigParameterMapBuilder builder = new ConfigParameterMapBuilder();
    	ConfigParameterMap paramMap = builder.build(paramEl);
    	
    	// The builder's own map object is adopted rather than copied, so this instance shares
    	// storage with the map the builder returned.
    	this.parameters = paramMap.getParametersMap();
    }

    /**
     * Resets structure
     */
    public void reset()
    {
        this.parameters.clear();
    }

    /**
     * Adds the given parameter
     * @param param
     */
    public void addParameter(ConfigParameter param)
    {
        // A null param is ignored. ConcurrentHashMap rejects null keys, so a parameter with a null
        // name makes put throw NullPointerException.
        if (param != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Adding parameter \"" + param.getName() + "\" value: \"" + param.getValue() + "\"");
            }

            // An existing entry with the same name is overwritten.
            parameters.put(param.getName(), param);
        }
    }

    /**
     * Adds or replaces the named parameter with the given value
     * @param name
     * @param value
     */
    public void addOrReplaceParameter(String name, Object value)
    {
    	// A blank name or null value is silently ignored, and the new ConfigParameter takes its
    	// type from the value's class.
    	if ((StringHelper.isNotBlank(name)) && (value != null))
    	{
    		addOrReplaceParameter(new ConfigParameter(name, value));
    	}
    }
    
    /**
     * Adds or replaces the given parameter
     * @param param
     */
    public void addOrReplaceParameter(ConfigParameter param)
    {
        if (param != null)
        {
        	ConfigParameter oldParam = parameters.get(param.getName());
        	
	        // The old entry only decides which message is logged; the put below stores the new
	        // parameter in both cases.
	        if (oldParam != null)
	        {
	        	parameters.remove(param.getName());
	        	
                if (log.isDebugEnabled())
                {
                    log.debug("Replacing parameter \"" + param.getName() + "\" " + "old value:\"" 
                               + oldParam.getValue() + "\"" + " new value: \"" + param.getValue() + "\"");
                }
	        }
            else
            	if (log.isDebugEnabled())
            	{
            		log.debug("Adding parameter \"" + param.getName() + "\" value: \"" + param.getValue() + "\"");
            	}

            parameters.put(param.getName(), param);
        }
    }

    /**
     * Removes the parameter
     * @param param
     */
    public void removeParameter(ConfigParameter param)
    {
        // param must be non-null. Removal goes by its name, so a stored parameter with that name
        // is removed even if it is a different object.
        parameters.remove(param.getName());
        
        if (log.isDebugEnabled())
        {
            log.debug("Removed parameter \"" + param.getName() + "\"");
        }
    }

    /**
     * Returns the parameter associated with the given name
     * @param name
     * @return ConfigParameter
     */
    public ConfigParameter getParameter(String name)
    {
        return parameters.get(name);
    }

    /**
     * Returns a list of parameters
     * @return List<ConfigParameter>
     */
    public ArrayList<ConfigParameter> getParameters()
    {
        // Returns a new list, so adding to or removing from it leaves the map unchanged; its order
        // follows ConcurrentHashMap iteration and is not defined.
        Collection<ConfigParameter> col = parameters.values();
        ArrayList<ConfigParameter> para_list = new ArrayList<ConfigParameter>();
        Iterator<ConfigParameter> iterator = col.iterator();
        
        while (iterator.hasNext())
        {
            ConfigParameter parameter = iterator.next();
            para_list.add(parameter);
        }
        
        return para_list;
    }

    /**
     * @return a map of parameter name as the key, and ConfigParameter as the value
     */
    public Map<String,ConfigParameter> getParametersMap()
    {
        // Returns the live backing map, so changes made through it act on this object.
        return this.parameters;
    }

    /**
     * Check if the name already exist in the parameter list
     * @param key
     * @return boolean
     */
    public boolean containsKey(Object key)
    {
        return this.parameters.containsKey(key);
    }

    public String toString()
    {
        if (this.parameters != null)
        {
            // Each entry prints as the key, '=', and the parameter's own toString, so a parameter
            // timeout with value 30 appears as "timeout=timeout=30" followed by a newline.
            StringBuilder sb = new StringBuilder();
            sb.append('{');
            
            for (String key : parameters.keySet())
            {
                Object value = parameters.get(key);
                sb.append(key);
                sb.append('=');
                sb.append(value);
                sb.append('\n');
            }
            
            sb.append('}');
            return sb.toString();
        }
        else
        {
            return "";
        }
    }
    
    public ConfigParameterMap clone()
    {
    	return new ConfigParameterMap(this);
    }

	@Override
	public int size() {
		return parameters.size();
	}

	@Override
	public boolean isEmpty() {
		return parameters.isEmpty();
	}

	@Override
	public boolean containsValue(Object value) {
		return parameters.containsValue(value);
	}

	@Override
	public ConfigParameter get(Object key) {
		return parameters.get(key);
	}

	/**
	 * The key need not equal value.getName(). Lookups go by the key, while equals on
	 * ConfigParameter uses the name.
	 */
	@Override
	public ConfigParameter put(String key, ConfigParameter value) {
		return parameters.put(key, value);
	}

	@Override
	public ConfigParameter remove(Object key) {
		return parameters.remove(key);
	}

	@Override
	public void clear() {
		parameters.clear();
	}

	@Override
	public Set keySet() {
		return parameters.keySet();
	}

	@Override
	public Collection values() {
		return parameters.values();
	}

	@Override
	public Set entrySet() {
		return parameters.entrySet();
	}

	/**
	 * Yields the parameters without their keys. As a ConcurrentHashMap view, the iterator does not
	 * throw ConcurrentModificationException when the map changes while it is in use.
	 */
	@Override
	public Iterator<ConfigParameter> iterator() {
		return this.parameters.values().iterator();
	}

	@Override
	public void putAll(Map<? extends String, ? extends ConfigParameter> m) {
		parameters.putAll(m);		
	}
}
