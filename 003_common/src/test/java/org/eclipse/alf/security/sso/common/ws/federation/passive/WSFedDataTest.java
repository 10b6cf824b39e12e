/*
 * Tests how WS-Federation passive parameters are read and validated. WSFedHelper copies the
 * request's parameters into WSFedData, and a validator from WSFedDataObjectFactory returns a
 * result code. For requests the checks cover realm, wreq versus wreqptr, action and wct freshness;
 * for responses they cover wresult versus wresultptr. The request proxy here is public and static,
 * and RemoteDataTest reuses it.
 */
package org.eclipse.alf.security.sso.common.ws.federation.passive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfigConstants;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.junit.Test;

public class WSFedDataTest {

	/** A request that answers getParameter from the map */
	public static HttpServletRequest request(final Map<String, String> params) {
		// Only getParameter is answered, with null for names absent from the map. Any other call
		// throws, so a test fails if the code under test touches anything else.
		return (HttpServletRequest) Proxy.newProxyInstance(
			WSFedDataTest.class.getClassLoader(),
			new Class<?>[] {HttpServletRequest.class},
			new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					if (method.getName().equals("getParameter"))
						return params.get(args[0]);
					throw new UnsupportedOperationException(method.getName());
				}
			});
	}

	/**
	 * A valid sign-in request. wct is the current time in Zulu form so it passes the freshness
	 * check, and other is not a WS-Federation parameter.
	 */
	private static Map<String, String> signinParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("wa", "wsignin1.0");
		params.put("wtrealm", "urn:alf:app:1");
		params.put("wreply", "http://localhost/app?a=1&b=2");
		params.put("wctx", "0a1b:42");
		params.put("wct", SSOHelper.nowInZuluTime());
		params.put("other", "x");
		return params;
	}

	/**
	 * Reads the parameters into WSFedData and returns the default validator's code for them as a
	 * request.
	 */
	private static int requestCode(Map<String, String> params) {
		WSFedData wsfData = WSFedHelper.getWSFDataFromRequestParameters(request(params));
		return WSFedDataObjectFactory.createWSFedDataValidator()
			.validateRequest(wsfData).getCode();
	}

	@Test
	public void signinRequestIsReadFromParametersAndValid() {
		HttpServletRequest request = request(signinParams());

		WSFedData wsfData = WSFedHelper.getWSFDataFromRequestParameters(request);

		assertTrue(wsfData.isSigninAction());
		assertEquals("urn:alf:app:1", wsfData.getWtrealm());
		assertEquals("http://localhost/app?a=1&b=2", wsfData.getWreply());
		// Parameters outside WS-Federation are not copied into the data.
		assertNull(wsfData.get("other"));
		assertTrue(WSFedHelper.isValidWSFedRequest(request, null));
	}

	@Test
	public void requestRules() {
		Map<String, String> params = signinParams();
		// A sign-in without wtrealm is refused.
		params.remove("wtrealm");
		assertEquals(WSFedDataValidationResult.VALIDATION_ERR_MISSING_WTREALM, requestCode(params));

		params = signinParams();
		params.put("wreq", "<wst:RequestSecurityToken/>");
		params.put("wreqptr", "http://localhost/app?wsfrdreq=0a1b");
		// A request may carry wreq or wreqptr, not both.
		assertEquals(WSFedDataValidationResult.VALIDATION_ERR_WREQ_AND_WREQPTR, requestCode(params));

		params = signinParams();
		// Only known action values are accepted; wsignin2.0 is not one of them.
		params.put("wa", "wsignin2.0");
		assertEquals(WSFedDataValidationResult.VALIDATION_ERR_UNKNOWN_WA, requestCode(params));

		params = new HashMap<String, String>();
		params.put("wa", "wsignout1.0");
		// A sign-out with nothing but wa is valid: neither realm nor wct is required for it.
		assertEquals(WSFedDataValidationResult.VALIDATION_OK, requestCode(params));
	}

	@Test
	public void wctMustBeFresh() {
		Map<String, String> params = signinParams();
		// A wct 3601 seconds in the past counts as stale under the default configuration.
		params.put("wct", SSOHelper.formatInZuluTime(
			new Date(System.currentTimeMillis() - 3601 * 1000L)));
		assertEquals(WSFedDataValidationResult.VALIDATION_ERR_STALE_WCT, requestCode(params));

		// A wct that cannot be read as a time gives a different code from a stale one.
		params.put("wct", "yesterday");
		assertEquals(WSFedDataValidationResult.VALIDATION_ERR_INVALID_WCT, requestCode(params));

		WSFedData wsfData = WSFedHelper.getWSFDataFromRequestParameters(request(params));
		CoreConfig config = new CoreConfig();
		config.setStringParameter(CoreConfigConstants.WSF_REQUEST_FRESHNESS_CHECK, "false");
		// With the freshness check switched off, the same unreadable wct passes, so the whole wct
		// check falls under that setting.
		assertTrue(WSFedDataObjectFactory.createWSFedDataValidator(config)
			.validateRequest(wsfData).isSuccess());
	}

	@Test
	public void responseRules() {
		WSFedDataValidator validator = WSFedDataObjectFactory.createWSFedDataValidator();
		WSFedData wsfData = WSFedDataObjectFactory.createWSFedData();
		wsfData.setWa("wsignin1.0");
		wsfData.setWctx("0a1b:42");
		// A sign-in response with wctx but neither wresult nor wresultptr is refused.
		assertEquals(WSFedDataValidationResult.VALIDATION_ERR_MISSING_WRESULT,
			validator.validateResponse(wsfData).getCode());

		wsfData.setWresult("<wst:RequestSecurityTokenResponse/>");
		assertTrue(validator.validateResponse(wsfData).isSuccess());

		// Moves the result into a wresultptr built from the given URL and key; a response with
		// only the pointer is valid too.
		WSFedHelper.convertWresultToWresultptr("http://localhost/fs", "0a1b", wsfData);
		assertTrue(validator.validateResponse(wsfData).isSuccess());

		wsfData.setWresult("<wst:RequestSecurityTokenResponse/>");
		// Setting wresult again while the pointer is present makes the response invalid.
		assertFalse(validator.validateResponse(wsfData).isSuccess());
	}
}
