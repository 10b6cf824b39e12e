package org.eclipse.alf.security.sso.common;

/**
 * Result of the common library's operations; its messages are localized from the library's
 * resource bundle.
 */
public abstract class SSOCommonExtendedResult extends ExtendedResult
{
	public SSOCommonExtendedResult()
	{
	}

	public SSOCommonExtendedResult(int code, String msgId, String nativeMessage, Object[] args)
	{
		super(code, msgId, nativeMessage, args);
	}

	public String getResourceBundle()
	{
		return Constants.DEFAULT_LIBRARY_RESOURCE_BUNDLE;
	}
}
