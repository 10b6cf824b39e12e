package org.eclipse.alf.security.sso.common.ws.federation.passive;

import org.eclipse.alf.security.sso.common.http.configuration.CoreConfig;
import org.eclipse.alf.security.sso.common.http.configuration.CoreConfigConstants;

/**
 * Creates WS-Federation data objects and their validators.
 */
public class WSFedDataObjectFactory {

	public static WSFedData createWSFedData() {
		return new WSFedData();
	}

	/**
	 * Returns a validator with the default freshness check of wct.
	 */
	public static WSFedDataValidator createWSFedDataValidator() {
		return new WSFedDataValidator();
	}

	/**
	 * Returns a validator whose freshness check of wct follows the WSFedRequestFreshnessCheck
	 * and WSFedRequestFreshnessCheckLeewayInSecs settings.
	 */
	public static WSFedDataValidator createWSFedDataValidator(CoreConfig config) {
		return new WSFedDataValidator(
			config.getBooleanParameter(
				CoreConfigConstants.WSF_REQUEST_FRESHNESS_CHECK,
				CoreConfigConstants.WSF_REQUEST_FRESHNESS_DEFAULT_CHECK),
			config.getLongParameter(
				CoreConfigConstants.WSF_REQUEST_FRESHNESS_LEEWAY_IN_SECS,
				CoreConfigConstants.WSF_REQUEST_FRESHNESS_LEEWAY_IN_SECS_DEFAULT));
	}
}
