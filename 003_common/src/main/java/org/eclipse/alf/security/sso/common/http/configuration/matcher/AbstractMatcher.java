package org.eclipse.alf.security.sso.common.http.configuration.matcher;

/**
 * Abstract base class of all the matchers in this package
 * It defines two operations that need to be implemented
 * by any class: is match all and clone. 
 *
 */
public abstract class AbstractMatcher implements Cloneable {

	public enum MatcherType {
		BASIC, REGEX
	};

	private MatcherType matcherType;
    
    private Long   matchScore;      /* If non-null it has the score of the
                                       match. A score of -1 represents failure
                                       to match, and higher positive number
                                       represents higher precedence and/or
                                       more accurate matching. */
	
	protected AbstractMatcher() {
		this.matcherType = MatcherType.BASIC;
        this.matchScore = null;
	}
	
	protected AbstractMatcher(MatcherType matcherType) {
		this.matcherType = matcherType;
        this.matchScore = null;
	}
	
	/**
	 * When other is null the method returns before copying, so matcherType and matchScore both
	 * keep their null defaults, and the matcher type is null too.
	 */
	protected AbstractMatcher(AbstractMatcher other) {
	    if (other == null)
	        return;
		this.matcherType = other.matcherType;
        this.matchScore = other.matchScore;
	}
	
	/**
	 * Clears the score and keeps the type. Overriding resets call this first and then pick the
	 * defaults of that type, so the typed constructors, which reset, keep their type.
	 */
	public void reset() {
        this.matchScore = null;
	}
	
    /**
     * Returns true if the matcher will match everything, false otherwise.
     * 
     * @return true or false
     */
    public abstract boolean isMatchAllMatcher();

    /**
     * Returns the type of matcher to be used when matching
     * 
     * @return BASIC or REGEX
     */
	public MatcherType getMatcherType() {
		return matcherType;
	}

	/**
	 * Sets the type of matcher to be used when matching
	 * against the pattern of this matcher
	 * 
	 * @param matcherType BASIC or REGEX
	 */
	public void setMatcherType(MatcherType matcherType) {
		this.matcherType = matcherType;
	}
    
    /**
     * Returns the match score for this matcher.
     *  
     * @return null if never matched, 
     *         -1L if last match resulted in a failure, 
     *         or a positive value representing the specificity of the match
     */
    public Long getMatchScore() {
        return matchScore;
    }

    /**
     * Only subclasses set the score, from their matches methods.
     */
    protected void setMatchScore(Long matchScore) {
        this.matchScore = matchScore;
    }

	public abstract Object clone();
}
