/*
 * Matches a request URI and its HTTP parameters against one URI expression and a set of parameter
 * sets. The URI is tested first, with a compiled regex for REGEX or StringHelper wildcard scoring
 * for BASIC. Only after the URI matches are the parameter sets tried, and any one of them may
 * accept the request. Constructors and reset install a match-all URI for the type and an empty
 * parameter-set collection. The static helpers turn a request into one string and that string's
 * hash.
 */
package org.eclipse.alf.security.sso.common.http.configuration.matcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.util.StringHelper;

public class URIMatcher extends AbstractMatcher implements Cloneable{

	private static final Logger log = Logger.getLogger(URIMatcher.class);
	
	public static final String DEFAULT_REQUEST_URI = "*";
	public static final String DEFAULT_REQUEST_URI_REGEX = ".*";
	
	private String matchURI;
	private Pattern matchURIPattern;
	
	private Set<URIMatcherHttpParamSet> matchParams;
	
	public URIMatcher(){
		reset();
	}
	
	public URIMatcher(MatcherType matcherType){
		super(matcherType);
		reset();
	}
	
	/**
	 * Parameter sets are cloned one by one and null entries are skipped, so the copy can change
	 * without touching the original; the compiled URI pattern is shared.
	 */
	public URIMatcher(URIMatcher other){
		super(other);
		
		this.resetInternal();
		
		if (other == null) return;
		
		this.matchURI = other.matchURI;
		this.matchURIPattern = other.matchURIPattern;
		
		matchParams = new HashSet<URIMatcherHttpParamSet>();
		if (other.matchParams != null){
			Iterator<URIMatcherHttpParamSet> otherMatchParamsIterator = other.matchParams.iterator();
			while (otherMatchParamsIterator.hasNext()){
				URIMatcherHttpParamSet otherParamSet = otherMatchParamsIterator.next();
				if (otherParamSet == null)continue;
				URIMatcherHttpParamSet clonedParamSet = (URIMatcherHttpParamSet)otherParamSet.clone();
				matchParams.add(clonedParamSet);
			}
		}
	}
	
	/**
	 * The given set is stored by reference, not copied, so addHttpParamSet later adds to the
	 * caller's set.
	 */
	public URIMatcher(MatcherType matcherType, String matchURI, Set<URIMatcherHttpParamSet> matchParams) throws SSOException{
		super(matcherType);
		reset();
		
		this.matchURI = matchURI;
		this.matchParams = matchParams;
		
		if (matcherType == MatcherType.REGEX){
			try {
				matchURIPattern = Pattern.compile(matchURI);
			} catch (PatternSyntaxException e) {
				final String errorMessage = "Invalid regex pattern: \"" + matchURI + "\"";
				log.error(errorMessage);
				throw new SSOException(errorMessage, e);
			}
		}
	}
	
	public void reset(){
		super.reset();
		
		this.resetInternal();
	}
	
	private void resetInternal(){
		matchParams = new HashSet<URIMatcherHttpParamSet>();
		
		if (this.getMatcherType() == MatcherType.REGEX){
			matchURI = DEFAULT_REQUEST_URI_REGEX;
			try{
				matchURIPattern = Pattern.compile(matchURI);
			}catch (PatternSyntaxException e){
				// should never happen
			}
		}
		else if (this.getMatcherType() == MatcherType.BASIC){
			matchURI = DEFAULT_REQUEST_URI;
		}
		else{
			throw new RuntimeException("Invalid matcher type: \"" + this.getMatcherType() + "\"");
		}
	}
	
	/**
	 * Match-all needs both the type's default URI and no parameter sets; a single parameter set
	 * makes the matcher selective.
	 */
	public boolean isMatchAllMatcher(){
		String defaultPattern = (getMatcherType() == MatcherType.REGEX) ? DEFAULT_REQUEST_URI_REGEX : DEFAULT_REQUEST_URI;
		
		return (matchURI.equals(defaultPattern) && matchParams != null && matchParams.size() == 0);
	}
	
	/**
	 * REGEX needs the whole URI to match. BASIC records the URI score even if the parameter check
	 * later fails, while REGEX leaves the score untouched. With a null parameter map or no
	 * parameter sets, the URI result alone decides.
	 */
	public boolean matches(String uri, Map<String, String[]> httpParamsMap) {
		
		if (this.getMatcherType() == MatcherType.REGEX){
			Matcher uriMatcher = matchURIPattern.matcher(uri);
			if (uriMatcher == null || !uriMatcher.matches()) return false;
		}
		else if (this.getMatcherType() == MatcherType.BASIC){
			int valueMatchScore = StringHelper.basicWildcardMatchWithMatchScore(matchURI, uri);
			boolean matches = (valueMatchScore >= 0);
			if (matches){
				Long matchScore = new Long(valueMatchScore);
				setMatchScore(matchScore);
			}
			else{
				Long matchScore = new Long(-1);
				setMatchScore(matchScore);
			}
			if (!matches) return false;
		}
		else{
			log.error("Invalid matcher type: \"" + this.getMatcherType() + "\"");
			throw new RuntimeException("Invalid matcher type: \"" + this.getMatcherType() + "\"");
		}
		
		if (httpParamsMap == null) return true;
		
		// The same cache map is passed to every parameter set tried during this call.
		Map<String, URIMatcherHttpParam> matchedParamsCache = new HashMap<String, URIMatcherHttpParam>();
		
		Iterator<URIMatcherHttpParamSet> it = matchParams.iterator();
		if (it == null) return false;
		if (!it.hasNext()) return true;
		
		// The sets are alternatives: the first set that matches returns true, and the result is
		// false only after all of them fail.
		while (it.hasNext()){
			URIMatcherHttpParamSet matchParamSet = it.next();
			if (matchParamSet.matches(httpParamsMap, matchedParamsCache)) return true;
		}
		
		return false;
	}
	

	public void addHttpParamSet(URIMatcherHttpParamSet matchParams){
		this.matchParams.add(matchParams);
	}
	
	public void setMatchParams(Set<URIMatcherHttpParamSet> matchParams) {
		this.matchParams = matchParams;
	}

	public Set<URIMatcherHttpParamSet> getMatchParams() {
		return matchParams;
	}

	public String getMatchURI() {
		return matchURI;
	}

	/**
	 * A blank argument falls back to the type's default. A compile error leaves the new text
	 * stored and the old pattern in place.
	 */
	public void setMatchURI(String matchURI) throws SSOException {
		if (StringHelper.isBlank(matchURI)){
			matchURI = (this.getMatcherType() == MatcherType.REGEX) ? DEFAULT_REQUEST_URI_REGEX : DEFAULT_REQUEST_URI;
		}
		this.matchURI = matchURI;
		
		if (this.getMatcherType() == MatcherType.REGEX){
			try {
				matchURIPattern = Pattern.compile(matchURI);
			} catch (PatternSyntaxException e) {
				final String errorString = "Invalid pattern while trying to set parameter name regex: " + matchURI;
				log.error(errorString, e);
				throw new SSOException(errorString, e);
			}
		}
	}
	
	/**
	 * Renders uri?name=value&..., with one pair per value; for "/a" with {x: ["1","2"]} the result
	 * is "/a?x=1&x=2". A null value array yields "x=", an empty array adds nothing for that name,
	 * and an empty map returns the URI alone. Pairs follow the map's key iteration order.
	 */
	public static String getMatchExpressionAsString(String uri, Map<String, String[]> httpParamsMap){
		if (httpParamsMap.isEmpty()){
			return uri;
		}
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(uri);
		sb.append('?');
		boolean oneParamAdded = false;
		
		for (String name : httpParamsMap.keySet()){
			String[] values = httpParamsMap.get(name);
			if (values == null){
				values = new String[1];
				values[0] = "";
			}
			for (int i=0; i<values.length; i++){
				if (oneParamAdded) sb.append('&');
				sb.append(name);
				sb.append('=');
				sb.append(values[i]);
				oneParamAdded = true;
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Because the string follows key iteration order, maps with equal contents that iterate
	 * differently can give different hashes.
	 */
	public static int calculateMatchExpressionsHash(String uri, Map<String, String[]> httpParamsMap){
		return getMatchExpressionAsString(uri, httpParamsMap).hashCode();
	}
	
	/**
	 * With no parameter sets, this is the URI alone. Otherwise each set appends URI?set with no
	 * separator between sets, giving "/a?x=1/a?y=2" for two sets whose strings are "x=1" and
	 * "y=2".
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
	
		if (getMatchParams() != null && getMatchParams().isEmpty()){
			sb.append(getMatchURI());
			return sb.toString();
		}
		
		Iterator<URIMatcherHttpParamSet> it = getMatchParams().iterator();
		while (it.hasNext()){
			URIMatcherHttpParamSet paramSet = it.next();
			sb.append(getMatchURI());
			sb.append('?');
			sb.append(paramSet.toString());
		}	
		return sb.toString();
	}
	
	@Override
	public Object clone() {
		return new URIMatcher(this);
	}
}
