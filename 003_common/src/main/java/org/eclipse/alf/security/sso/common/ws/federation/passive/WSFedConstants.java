package org.eclipse.alf.security.sso.common.ws.federation.passive;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * WS-Federation passive requestor profile constants.
 */
public class WSFedConstants {

	/**
	 * Prefix of a deflate-compressed token (SSOHelper.compress) before it is Base64 encoded.
	 *
	 * 0xC0 never occurs in UTF-8, so no plain token text (XML or otherwise) can start with
	 * these bytes.
	 */
	public static final byte[] COMPRESSED_TOKEN_MAGIC = {(byte) 0xc0, (byte) 0xde, (byte) 0x5a};

	/** wa values */
	public static final String WA_SIGNIN = "wsignin1.0";
	public static final String WA_SIGNOUT = "wsignout1.0";
	public static final String WA_SIGNOUT_CLEANUP = "wsignoutcleanup1.0";
	public static final String WA_ATTRIBUTE = "wattr1.0";
	public static final String WA_PSEUDONYM = "wpseudo1.0";
	/** Not in the WS-Federation specification: asks the federation server to show an error. */
	public static final String WA_SHOW_ERROR = "showerror1.0";

	/**
	 * Query parameter carrying the key of data kept by a remote data server (the target of
	 * wreqptr and wresultptr).
	 */
	public static final String REMOTE_DATA_REQUEST_PARAM = "wsfrdreq";

	/**
	 * Every parameter name reserved by the WS-Federation passive requestor profile, plus the
	 * remote data key parameter.
	 */
	public static final Set<String> WSFedParametersAll =
		Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"wa", "wattr", "wattrptr", "wauth", "wct", "wctx", "wencoding",
			"wfed", "wfresh", "whr", "wp", "wpseudo", "wpseudoptr", "wreply",
			"wreq", "wreqptr", "wres", "wresult", "wresultptr", "wtrealm",
			REMOTE_DATA_REQUEST_PARAM)));
}
