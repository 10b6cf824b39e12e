/*
 * Runs its checks in a fixed order and stops at the first failure, so exactly one code comes back.
 * validateRequest and validateResponse both start with validateCommon, which checks that data is
 * present, that wa is present and known, and optionally that wct is fresh. Each then adds its own
 * rules, each guarded by the code still being VALIDATION_OK. result wraps the code and logs
 * failures at debug level. The freshness settings are fixed at construction, from the defaults or
 * from the factory's config.
 */
package org.eclipse.alf.security.sso.common.ws.federation.passive;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfigConstants;
import org.eclipse.alf.security.sso.common.util.StringHelper;

/**
 * Checks WS-Federation passive requestor profile messages.
 *
 * Both kinds need a known wa. A sign-in request needs wtrealm; wreq excludes wreqptr and
 * wresult excludes wresultptr; a sign-in response carries one of wresult and wresultptr. When
 * the freshness check is on, a wct that is present must be an xs:dateTime within the leeway
 * of now.
 */
public class WSFedDataValidator {

	private static final Logger log =
		Logger.getLogger(WSFedDataValidator.class);

	private static final Set<String> KNOWN_ACTIONS = new HashSet<String>(Arrays.asList(
		WSFedConstants.WA_SIGNIN,
		WSFedConstants.WA_SIGNOUT,
		WSFedConstants.WA_SIGNOUT_CLEANUP,
		WSFedConstants.WA_ATTRIBUTE,
		WSFedConstants.WA_PSEUDONYM,
		WSFedConstants.WA_SHOW_ERROR));

	private boolean freshnessCheck =
		CoreConfigConstants.WSF_REQUEST_FRESHNESS_DEFAULT_CHECK;

	private long freshnessLeewayInSecs =
		CoreConfigConstants.WSF_REQUEST_FRESHNESS_LEEWAY_IN_SECS_DEFAULT;

	protected WSFedDataValidator() {
	}

	protected WSFedDataValidator(boolean freshnessCheck, long freshnessLeewayInSecs) {
		this.freshnessCheck = freshnessCheck;
		this.freshnessLeewayInSecs = freshnessLeewayInSecs;
	}

	/**
	 * Validates a request (the data sent to a federation server).
	 */
	public ExtendedResult validateRequest(WSFedData wsfData) {

		int code = validateCommon(wsfData);

		// Runs only if everything before it passed, so a sign-in request with a blank wtrealm and
		// also both wreq and wreqptr reports 40, not 50.
		if (code == WSFedDataValidationResult.VALIDATION_OK
		&&	wsfData.isSigninAction()
		&&	StringHelper.isBlank(wsfData.getWtrealm()))
			code = WSFedDataValidationResult.VALIDATION_ERR_MISSING_WTREALM;

		if (code == WSFedDataValidationResult.VALIDATION_OK
		&&	StringHelper.isNotEmpty(wsfData.getWreq())
		&&	StringHelper.isNotEmpty(wsfData.getWreqptr()))
			code = WSFedDataValidationResult.VALIDATION_ERR_WREQ_AND_WREQPTR;

		return result(code, wsfData);
	}

	/**
	 * Validates a response (the data a federation server sends back).
	 */
	public ExtendedResult validateResponse(WSFedData wsfData) {

		int code = validateCommon(wsfData);

		// Checked before the missing-result rule, so a response carrying both wresult and
		// wresultptr reports 70; responses for actions other than sign-in need neither of them.
		if (code == WSFedDataValidationResult.VALIDATION_OK
		&&	StringHelper.isNotEmpty(wsfData.getWresult())
		&&	StringHelper.isNotEmpty(wsfData.getWresultptr()))
			code = WSFedDataValidationResult.VALIDATION_ERR_WRESULT_AND_WRESULTPTR;

		if (code == WSFedDataValidationResult.VALIDATION_OK
		&&	wsfData.isSigninAction()
		&&	StringHelper.isBlank(wsfData.getWresult())
		&&	StringHelper.isBlank(wsfData.getWresultptr()))
			code = WSFedDataValidationResult.VALIDATION_ERR_MISSING_WRESULT;

		return result(code, wsfData);
	}

	private int validateCommon(WSFedData wsfData) {

		// isEmpty treats empty values as absent, so data holding only wa="" gives 10 rather than
		// 20.
		if (wsfData == null
		||	wsfData.isEmpty())
			return WSFedDataValidationResult.VALIDATION_ERR_NO_DATA;

		if (StringHelper.isBlank(wsfData.getWa()))
			return WSFedDataValidationResult.VALIDATION_ERR_MISSING_WA;

		// The set lookup is exact, so a value with other case or with surrounding spaces, such as
		// " wsignin1.0", gives 30.
		if (!KNOWN_ACTIONS.contains(wsfData.getWa()))
			return WSFedDataValidationResult.VALIDATION_ERR_UNKNOWN_WA;

		// An absent or blank wct skips the freshness check entirely, even when the check is
		// switched on.
		if (freshnessCheck
		&&	StringHelper.isNotBlank(wsfData.getWct())) {

			long wct;
			try {
				wct = DatatypeFactory.newInstance()
					.newXMLGregorianCalendar(wsfData.getWct().trim())
					.toGregorianCalendar().getTimeInMillis();
			} catch (IllegalArgumentException e) {
				return WSFedDataValidationResult.VALIDATION_ERR_INVALID_WCT;
			} catch (DatatypeConfigurationException e) {
				log.error("No XML datatype factory", e);
				return WSFedDataValidationResult.VALIDATION_ERR_INVALID_WCT;
			}

			// The window is symmetric: with a leeway of 300 s (300000 ms), a wct 360 s in the past
			// or in the future gives 90, while one 299 s off passes. With a leeway of 0, only the
			// current millisecond passes.
			if (Math.abs(System.currentTimeMillis() - wct) > freshnessLeewayInSecs * 1000)
				return WSFedDataValidationResult.VALIDATION_ERR_STALE_WCT;
		}

		return WSFedDataValidationResult.VALIDATION_OK;
	}

	private ExtendedResult result(int code, WSFedData wsfData) {

		if (code != WSFedDataValidationResult.VALIDATION_OK
		&&	log.isDebugEnabled())
			log.debug("WS-Federation data validation failed with code " + code + ": " + wsfData);

		return new WSFedDataValidationResult(code);
	}
}
