/*
 * Matches one HTTP parameter against a name expression and a value expression, using compiled
 * regex patterns for REGEX and StringHelper wildcard matching for BASIC. Setters and the typed
 * constructors turn blank input into the type's match-all default. For REGEX they compile the
 * pattern at once, so syntax errors surface as SSOException. Equality and hashing both come from
 * the "name=value" text.
 */
package org.eclipse.alf.security.sso.common.http.configuration.matcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.util.StringHelper;

public class URIMatcherHttpParam extends AbstractMatcher implements Cloneable {

	private static final Logger log = Logger.getLogger(URIMatcherHttpParam.class);
	
	public final static String DEFAULT_PARAM_NAME = "*";
	public final static String DEFAULT_PARAM_VALUE = "*";
	
	public final static String DEFAULT_PARAM_NAME_REGEX = ".*";
	public final static String DEFAULT_PARAM_VALUE_REGEX = ".*";
	
	private String name;
	private String value;
	
	/**
	 * Compiled only for REGEX and null otherwise; REGEX matching reads these patterns, not name
	 * and value.
	 */
	private Pattern paramNamePattern;
	private Pattern paramValuePattern;
	
	public URIMatcherHttpParam(){
		reset();
	}
	
	/**
	 * Shares the compiled patterns with other instead of compiling them again.
	 */
	public URIMatcherHttpParam(URIMatcherHttpParam other){
		super(other);
		
		this.resetInternal();
		
		if (other == null) return;
		
		this.name = other.name;
		this.value = other.value;
		
		this.paramNamePattern = other.paramNamePattern;
		this.paramValuePattern = other.paramValuePattern;	
	}
	
	/**
	 * Stores "*" as name and value even for REGEX while compiling ".*" into the patterns, so
	 * toString shows "*=*" for either type.
	 */
	public URIMatcherHttpParam(MatcherType matcherType) throws SSOException {

		super(matcherType);
		
		name = DEFAULT_PARAM_NAME;
		value = DEFAULT_PARAM_VALUE;
		
		if (matcherType == MatcherType.REGEX){
			try {
				paramNamePattern = Pattern.compile(DEFAULT_PARAM_NAME_REGEX);
			} catch (PatternSyntaxException e) {
				final String errorString = "Invalid pattern while trying to set parameter name regex: " + this.name;
				log.error(errorString, e);
				throw new SSOException(errorString, e);
			}
		
			try {
				paramValuePattern = Pattern.compile(DEFAULT_PARAM_VALUE_REGEX);
			} catch (PatternSyntaxException e) {
				final String errorString = "Invalid pattern while trying to set parameter value regex: " + this.value;
				log.error(errorString, e);
				throw new SSOException(errorString, e);
			}
		}
	}
	
	/**
	 * A blank name or value becomes the type's default. The name is compiled first, so an invalid
	 * name throws before the value is compiled.
	 */
	public URIMatcherHttpParam(MatcherType matcherType, String name, String value) throws SSOException {
		super(matcherType);
		reset();

		
		String defaultParamName = (matcherType == MatcherType.BASIC) ? DEFAULT_PARAM_NAME : DEFAULT_PARAM_NAME_REGEX;
		String defaultParamValue = (matcherType == MatcherType.BASIC) ? DEFAULT_PARAM_VALUE : DEFAULT_PARAM_VALUE_REGEX;
		
		if (StringHelper.isBlank(name)){
			this.name = defaultParamName;
		}
		else{
			this.name = name;
		}
		
		if (StringHelper.isBlank(value)){
			this.value = defaultParamValue;
		}
		else{
			this.value = value;
		}
		
		if (matcherType == MatcherType.REGEX){
			try {
				paramNamePattern = Pattern.compile(this.name);
			} catch (PatternSyntaxException e) {
				final String errorString = "Invalid pattern while trying to set parameter name regex: " + name;
				log.error(errorString, e);
				throw new SSOException(errorString, e);
			}
		
			try {
				paramValuePattern = Pattern.compile(this.value);
			} catch (PatternSyntaxException e) {
				final String errorString = "Invalid pattern while trying to set parameter value regex: " + value;
				log.error(errorString, e);
				throw new SSOException(errorString, e);
			}
		}
	}
	
	public void reset(){
		super.reset();
		
		this.resetInternal();
	}
	
	/**
	 * Restores the BASIC defaults and clears both patterns whatever the type; the setters or the
	 * typed constructors compile them again.
	 */
	private void resetInternal(){
		name = DEFAULT_PARAM_NAME;
		value = DEFAULT_PARAM_VALUE;
		
		paramNamePattern = null;
		paramValuePattern = null;
	}
	
	public String getParamName() {
		return name;
	}
	
	public void setParamName(String paramName) throws SSOException {
		if (StringHelper.isBlank(paramName)){
			paramName = (getMatcherType() == MatcherType.BASIC) ? DEFAULT_PARAM_NAME : DEFAULT_PARAM_NAME_REGEX;
		}
		this.name = paramName;
		
		if (getMatcherType() == MatcherType.REGEX){
			try {
				paramNamePattern = Pattern.compile(paramName);
			} catch (PatternSyntaxException e) {
				final String errorString = "Invalid pattern while trying to set parameter name regex: " + paramName;
				log.error(errorString, e);
				throw new SSOException(errorString, e);
			}
		}
	}
	
	public String getParamValue() {
		return value;
	}
	
	public void setParamValue(String paramValue) throws SSOException {
		
		if (StringHelper.isBlank(paramValue)){
			paramValue = (getMatcherType() == MatcherType.BASIC) ? DEFAULT_PARAM_VALUE : DEFAULT_PARAM_VALUE_REGEX;
		}
		this.value = paramValue;
		
		if (getMatcherType() == MatcherType.REGEX){
			try {
				paramValuePattern = Pattern.compile(paramValue);
			} catch (PatternSyntaxException e) {
				final String errorString = "Invalid pattern while trying to set parameter value regex: " + paramValue;
				log.error(errorString, e);
				throw new SSOException(errorString, e);
			}
		}
	}
	
	/**
	 * A null value is treated as "", so a REGEX value pattern of ".*" accepts a parameter given
	 * without a value. REGEX requires full matches of both name and value, and BASIC requires both
	 * wildcard checks to pass.
	 */
	public boolean matches(String paramName, String paramValue){
		
		// null == empty value
		if (paramValue == null) paramValue = "";
		
		if (getMatcherType() == MatcherType.REGEX){
			Matcher nameMatcher = paramNamePattern.matcher(paramName);
			if (nameMatcher != null && nameMatcher.matches()){
				Matcher valueMatcher = paramValuePattern.matcher(paramValue);
				if (valueMatcher != null && valueMatcher.matches()){
					return true;
				}
			}
			return false;
		}
		else{
			return (StringHelper.basicWildcardMatch(name, paramName) && 
					StringHelper.basicWildcardMatch(value, paramValue));
		}
	}
	
	/**
	 * Checks the name alone, with the same REGEX/BASIC split as matches.
	 */
	public boolean matchesName(String paramName){
		if (getMatcherType() == MatcherType.REGEX){
			Matcher nameMatcher = paramNamePattern.matcher(paramName);
			if (nameMatcher != null && nameMatcher.matches()){
				return true;
			}
			return false;
		}
		else{
			return StringHelper.basicWildcardMatch(name, paramName);
		}
	}
	
	/**
	 * Unlike matches, a null value is passed on unchanged rather than replaced by "".
	 */
	public boolean matchesValue(String paramValue){
		if (getMatcherType() == MatcherType.REGEX){
			Matcher valueMatcher = paramValuePattern.matcher(paramValue);
			if (valueMatcher != null && valueMatcher.matches()){
				return true;
			}
			return false;
		}
		else{
			return StringHelper.basicWildcardMatch(value, paramValue);
		}
	}
	
	/**
	 * Never reports match-all, even when name and value hold their defaults.
	 */
	@Override
	public boolean isMatchAllMatcher(){
		return false;
	}

	/**
	 * Compares only the "name=value" text, so a REGEX parameter and a BASIC parameter with the
	 * same strings are equal. hashCode uses the same text, which keeps the two consistent.
	 */
	public boolean equals(Object obj){
		if (obj == null) return false;
		
		return (this.toString().equals(obj.toString()));
	}
	
	public int hashCode(){
		return this.toString().hashCode();
	}
	
	public String toString(){
		return name + "=" + value;		
	}

	@Override
	public Object clone() {
		return new URIMatcherHttpParam(this);
	}
}
