/*
 * Tests strings against one expression that is either a Java regular expression (REGEX) or a
 * wildcard pattern handled by StringHelper (BASIC), with the branch chosen from the matcher type
 * kept by AbstractMatcher. Constructors and reset install a match-all default for that type.
 * setRegexString replaces the expression and compiles a Pattern for REGEX only, and matches reads
 * both the string and the compiled pattern. A BASIC match records a score through setMatchScore,
 * while a REGEX match clears it to null, so the score is only meaningful after matches has run.
 */
package org.eclipse.alf.security.sso.common.http.configuration.matcher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.util.StringHelper;

public class SimpleStringMatcher extends AbstractMatcher implements Cloneable, Comparable<SimpleStringMatcher>{

	private static final Logger log = Logger.getLogger(SimpleStringMatcher.class);
	
	public static final String DEFAULT_REGEX_STRING = "*";
	public static final String DEFAULT_REGEX_STRING_JAVAREGEX = ".*";
	public static final boolean DEFAULT_IGNORE_CASE = false;
	
	protected String regexString;
	protected Pattern regexPattern;
	
	protected boolean ignoreCase;
	
	
	public SimpleStringMatcher(){
		reset();
	}
	
	/**
	 * resetInternal runs first, so a null other still leaves a valid default for the inherited
	 * type. The compiled Pattern object is shared rather than compiled again.
	 */
	public SimpleStringMatcher(SimpleStringMatcher other){
		super(other);
		this.resetInternal();
		
		if (other == null) return;
		
		this.regexString = other.regexString;
		this.regexPattern = other.regexPattern;
		this.ignoreCase = other.ignoreCase;
	}
	
	public SimpleStringMatcher(MatcherType matcherType){
		super(matcherType);
		reset();
	}
	
	public SimpleStringMatcher(String regexString){
		super(MatcherType.BASIC);
		reset();
		this.regexString = regexString;
	}
	
	public SimpleStringMatcher(MatcherType matcherType, String regexString) throws SSOException {
		super(matcherType);
		reset();
		this.regexString = regexString;
		
		// Only REGEX compiles here; an invalid expression is logged and rethrown as SSOException.
		if (matcherType == MatcherType.REGEX){
			try {
				regexPattern = Pattern.compile(regexString);
			} catch (PatternSyntaxException e) {
				final String errorMessage = "Invalid regex pattern: \"" + regexString + "\"";
				log.error(errorMessage);
				throw new SSOException(errorMessage, e);
			}
		}
		
	}
	
	public void reset(){
		super.reset();
		this.resetInternal();
	}
	
	/**
	 * Any type other than REGEX or BASIC throws RuntimeException, so every constructor that
	 * reaches this method rejects unknown types.
	 */
	private void resetInternal(){
		ignoreCase = DEFAULT_IGNORE_CASE;
		
		if (this.getMatcherType() == MatcherType.REGEX){
			regexString = DEFAULT_REGEX_STRING_JAVAREGEX;
			try{
				regexPattern = Pattern.compile(regexString);
			}catch (PatternSyntaxException e){
				// should never happen
			}
		}
		else if (this.getMatcherType() == MatcherType.BASIC){
			regexString = DEFAULT_REGEX_STRING;
		}
		else{
			throw new RuntimeException("Invalid matcher type:" + this.getMatcherType());
		}
	}

	/**
	 * Compares against the default for the current type, so a REGEX matcher holding "*" is not
	 * match-all.
	 */
	public boolean isMatchAllMatcher(){
		String defaultPattern = (getMatcherType() == MatcherType.REGEX) ? DEFAULT_REGEX_STRING_JAVAREGEX : DEFAULT_REGEX_STRING;
		
		return regexString.equals(defaultPattern);
	}
	
	public boolean matches(String matchString){
		return matches(matchString, false);
	}
	
	public boolean matchesIgnoreCase(String matchString){
		return matches(matchString, true);
	}
	
	/**
	 * A null string matches only a null expression, and a non-null string never matches a null
	 * expression. The ignoreCase argument, not the field, decides case handling here.
	 */
	public boolean matches(String matchString, boolean ignoreCase){
		
		if (matchString == null){
			if (this.regexString == null) return true;
			return false;	
		}
		if (this.regexString == null) return false;
		
		String _matchString = matchString;
		String _regexString = regexString;
		
		if (ignoreCase){
			_matchString = _matchString.toLowerCase();
			_regexString = _regexString.toLowerCase();
		}
		
		if (this.getMatcherType() == MatcherType.REGEX){
			setMatchScore(null);
			// With ignoreCase, a new Pattern is compiled on every call from the stored expression
			// plus case-insensitive flags; the input was already lowercased above.
			Pattern pattern = ignoreCase ? Pattern.compile(regexPattern.pattern(), regexPattern.flags() | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) : regexPattern;
			Matcher matcher = pattern.matcher(_matchString);
			if (matcher != null && matcher.matches()) return true;
			return false;
		}
		else if (this.getMatcherType() == MatcherType.BASIC){
			// A negative result means no match and is stored as score -1; otherwise the
			// non-negative value is stored as returned.
			int valueMatchScore = StringHelper.basicWildcardMatchWithMatchScore(_regexString, _matchString, ignoreCase);
			boolean matches = (valueMatchScore >= 0);
			if (matches){
				Long matchScore = new Long(valueMatchScore);
				setMatchScore(matchScore);
			}
			else{
				Long matchScore = new Long(-1);
				setMatchScore(matchScore);
			}
			return matches;
		}
		else{
			throw new RuntimeException("Invalid matcher type: \"" + this.getMatcherType() + "\"");
		}	
	}

	public String getRegexString() {
		return regexString;
	}

	/**
	 * A blank argument falls back to the type's default. The string is stored before compiling, so
	 * after an SSOException regexString holds the new text while regexPattern keeps the previous
	 * pattern.
	 */
	public void setRegexString(String regexString) throws SSOException {
		
		if (StringHelper.isBlank(regexString)){
			regexString = (this.getMatcherType() == MatcherType.REGEX) ? DEFAULT_REGEX_STRING_JAVAREGEX : DEFAULT_REGEX_STRING;
		}
		this.regexString = regexString;
		
		if (this.getMatcherType() == MatcherType.REGEX){
			try {
				regexPattern = Pattern.compile(regexString);
			} catch (PatternSyntaxException e) {
				final String errorString = "Invalid pattern while trying to set parameter name regex: " + regexString;
				log.error(errorString, e);
				throw new SSOException(errorString, e);
			}
		}
		
	}
	
	
	
	public boolean getIgnoreCase() {
		return ignoreCase;
	}

	/**
	 * Only stores the flag that getIgnoreCase reads back; matches(String) always passes false.
	 */
	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public static int calculateMatchExpressionsHash(String matchString){
		return matchString.hashCode();
	}
	
	public String toString(){
		return this.regexString;
	}
	
	@Override
	public Object clone() {
		return new SimpleStringMatcher(this);
	}

	/**
	 * Orders by regexString text through toString; a null argument sorts first because it returns
	 * 1.
	 */
	@Override
	public int compareTo(SimpleStringMatcher o) {
		if (o == null) return 1;
		return this.toString().compareTo(o.toString());
	}
}
