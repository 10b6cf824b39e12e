/*
 * Resolves a secret value from an XML element using one of three sources, tried in order. These
 * are a CallbackHandler class named by @valueCallback, a system property named by
 * @valuePropertyName, or the element's own text with system-property expansion. valueAquired
 * records that a source was used, so later sources are skipped even when the earlier one produced
 * null. Callback problems log and return null. A SecurityException while reading the property is
 * rethrown as SSOException, which callers turn into a failed build.
 */
package org.eclipse.alf.security.sso.common.http.configuration.builder;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOConfigSecretDataCallback;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.util.SSOHelper;
import org.eclipse.alf.security.sso.common.util.StringHelper;
import org.eclipse.alf.security.sso.common.util.XMLHelper;

public class SecretElementBuilder {
	private static final Logger log = Logger.getLogger(SecretElementBuilder.class);

	public static final String SECRET_PARAM_ID_ATTR = "id";
	public static final String SECRET_PARAM_VALUE_PROPERTY_NAME_ATTR = "valuePropertyName";
	public static final String SECRET_PARAM_VALUE_CALLBACK_ATTR = "valueCallback";

	public String parse(OMElement el) throws SSOException {
		// A null element yields null without trying any source.
		if(el == null) {return null;}

		String value = null;

		String id = XMLHelper.getAttribute(el, SECRET_PARAM_ID_ATTR);
		String property = XMLHelper.getAttribute(el, SECRET_PARAM_VALUE_PROPERTY_NAME_ATTR);
		String callbackClassName = XMLHelper.getAttribute(el, SECRET_PARAM_VALUE_CALLBACK_ATTR);

		boolean valueAquired = false;

		// Try to get the value from callback
		if(StringHelper.isNotBlank(callbackClassName)) {
			// The callback path requires @id, which the callback carries to the handler. Without
			// it the method returns null and does not try the property or text sources.
			if(!StringHelper.isNotBlank(id)) {
				log.error("Secret Data element contains an @"+SECRET_PARAM_VALUE_CALLBACK_ATTR+" " +
						"attribute but @"+SECRET_PARAM_ID_ATTR+" " +
						"is not present. Cannot call callback with parameteridentifing attribute.");
				return null;
			}

			CallbackHandler cbHandler = null;
			// The handler class is loaded through this class's own loader and instantiated with
			// newInstance, so it must be visible there and have an accessible no-argument
			// constructor.
			ClassLoader classLoader = getClass().getClassLoader();

			log.debug("loading class : " + callbackClassName);

			try {
				Class cbClass = null;
				cbClass = classLoader.loadClass(callbackClassName);
				if(cbClass == null) {
					log.error("Failed to load class \""+callbackClassName+"\" : class not found");
					return null;
				}
				cbHandler = (CallbackHandler)cbClass.newInstance();
			} catch (ClassNotFoundException e) {
				log.error("Failed to load class \""+callbackClassName+"\" : class not found");
				return null;
			} catch (Exception e) {
				log.error("Error while trying to load class \""+callbackClassName+"\"",e);
				return null;
			}

			Callback [] callbacks = new Callback[1];
			// A single callback carries the id; the secret is read back from that same object
			// after handle returns.
			callbacks[0] = new SSOConfigSecretDataCallback(id, 2);

			try {
				cbHandler.handle(callbacks);
			} catch (IOException e) {
				log.error("Failed to extract secret value from callback. Skipping.",e);
				return null;
			} catch (UnsupportedCallbackException e) {
				log.error("Unsupported callback exception was caught while " +
						"handling secret property value callback",e);
				return null;
			}

			value = ((SSOConfigSecretDataCallback)callbacks[0]).getSecret();
			// Set even when getSecret returns null, so a handler that fills nothing yields null
			// instead of falling back to the property or the text.
			valueAquired = true;


			if(log.isDebugEnabled()) {
				log.debug("Set secret parameter value returned from callback class \""+callbackClassName+"\"");
			}
		}

		// Get the value from system property
		if(!valueAquired && StringHelper.isNotBlank(property)) {
			try {
				// System.getProperty returns null for an unset property, and that null is returned
				// because valueAquired is now set.
				value = System.getProperty(property);
				valueAquired = true;
			} catch(SecurityException e) {
				log.error("Security exception caught while trying to access system property");
				throw new SSOException("Security exception caught while trying to access system property",e);
			}
		}

		// Get the value directly from XML file
		if(!valueAquired) {
			// Reached only when neither attribute is non-blank, so @id alone does not change where
			// the value comes from.
			value = el.getText();
			value = SSOHelper.expandSystemProperties(value);
		}
		return value;
	}
}
