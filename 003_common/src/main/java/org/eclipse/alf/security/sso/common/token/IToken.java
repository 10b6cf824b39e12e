/*
 * Empty marker interface that OTPToken and other token types extend.
 */
package org.eclipse.alf.security.sso.common.token;

public interface IToken {
}
