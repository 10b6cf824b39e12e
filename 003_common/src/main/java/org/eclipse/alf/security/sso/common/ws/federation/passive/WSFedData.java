package org.eclipse.alf.security.sso.common.ws.federation.passive;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * The parameters of one WS-Federation passive requestor profile message.
 *
 * Instances are created through WSFedDataObjectFactory.createWSFedData().
 */
public class WSFedData {

	/** All parameters this class knows */
	private static final List<String> PARAM_NAMES = Collections.unmodifiableList(Arrays.asList(
		"wa", "wattr", "wct", "wctx", "wp", "wpseudo", "wreply", "wreq",
		"wreqptr", "wres", "wresult", "wresultptr", "wtrealm"));

	/** Parameters of a request, in the order they are put on a URL */
	private static final List<String> REQUEST_PARAM_NAMES = Collections.unmodifiableList(Arrays.asList(
		"wa", "wtrealm", "wreply", "wctx", "wct", "wp", "wres", "wattr",
		"wpseudo", "wreq", "wreqptr"));

	/** Parameters of a response, in the order they are put on a URL */
	private static final List<String> RESPONSE_PARAM_NAMES = Collections.unmodifiableList(Arrays.asList(
		"wa", "wctx", "wresult", "wresultptr"));

	private final Map<String, String> params = new HashMap<String, String>();

	protected WSFedData() {
	}

	public Iterator<String> getParamNames() {
		return PARAM_NAMES.iterator();
	}

	public List<String> getRequestParamNames() {
		return REQUEST_PARAM_NAMES;
	}

	public List<String> getResponseParamNames() {
		return RESPONSE_PARAM_NAMES;
	}

	public String get(String name) {
		return params.get(name);
	}

	/**
	 * Sets a parameter; a null value removes it.
	 */
	public void set(String name, String value) {
		if (value == null)
			params.remove(name);
		else
			params.put(name, value);
	}

	/**
	 * Returns true if no parameter has a non-empty value.
	 */
	public boolean isEmpty() {
		for (String value : params.values())
			if (StringHelper.isNotEmpty(value))
				return false;
		return true;
	}

	public boolean isSigninAction() {
		return WSFedConstants.WA_SIGNIN.equals(getWa());
	}

	public boolean isSignoutAction() {
		return WSFedConstants.WA_SIGNOUT.equals(getWa());
	}

	public boolean isSignoutCleanupAction() {
		return WSFedConstants.WA_SIGNOUT_CLEANUP.equals(getWa());
	}

	public String getWa() {
		return get("wa");
	}

	public String getWattr() {
		return get("wattr");
	}

	public String getWct() {
		return get("wct");
	}

	public String getWctx() {
		return get("wctx");
	}

	public String getWp() {
		return get("wp");
	}

	public String getWpseudo() {
		return get("wpseudo");
	}

	public String getWreply() {
		return get("wreply");
	}

	public String getWreq() {
		return get("wreq");
	}

	public String getWreqptr() {
		return get("wreqptr");
	}

	public String getWres() {
		return get("wres");
	}

	public String getWresult() {
		return get("wresult");
	}

	public String getWresultptr() {
		return get("wresultptr");
	}

	public String getWtrealm() {
		return get("wtrealm");
	}

	public void setWa(String wa) {
		set("wa", wa);
	}

	public void setWct(String wct) {
		set("wct", wct);
	}

	public void setWctx(String wctx) {
		set("wctx", wctx);
	}

	public void setWreply(String wreply) {
		set("wreply", wreply);
	}

	public void setWreq(String wreq) {
		set("wreq", wreq);
	}

	public void setWreqptr(String wreqptr) {
		set("wreqptr", wreqptr);
	}

	public void setWresult(String wresult) {
		set("wresult", wresult);
	}

	public void setWresultptr(String wresultptr) {
		set("wresultptr", wresultptr);
	}

	public void setWtrealm(String wtrealm) {
		set("wtrealm", wtrealm);
	}

	/**
	 * Lists the parameters that have a value, in the order of getParamNames().
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("WSFedData{");
		boolean first = true;
		for (String name : PARAM_NAMES) {
			String value = params.get(name);
			if (value == null)
				continue;
			if (!first)
				sb.append(", ");
			sb.append(name).append('=').append(value);
			first = false;
		}
		return sb.append('}').toString();
	}
}
