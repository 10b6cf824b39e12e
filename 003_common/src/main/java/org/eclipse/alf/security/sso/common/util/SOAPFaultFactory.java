/*
 * Builds SOAP fault envelopes that report failed authentication with the WS-Security
 * FailedAuthentication code, and writes them to an HTTP response. generateSOAPFault picks SOAP 1.1
 * or 1.2 from the incoming envelope's namespace and falls back to 1.1 when there is no envelope.
 * Both builders fill the code, an optional role, the reason and the detail from an ExtendedResult
 * and the request locale, while generateSOAP11AuthenticationFailedFault takes caller-supplied text
 * instead. setSOAPFaultOnHTTPResponse serialises any of these envelopes to the response writer and
 * sets a content type matching the envelope's version.
 */
package org.eclipse.alf.security.sso.common.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.soap.SOAP11Version;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultCode;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPFaultRole;
import org.apache.axiom.soap.SOAPFaultSubCode;
import org.apache.axiom.soap.SOAPFaultValue;
import org.apache.axiom.soap.SOAPVersion;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.ExtendedResult;
import org.eclipse.alf.security.sso.common.SSOException;

/**
 * Holds only static methods and a logger, so callers need no instance and no state carries over
 * between calls.
 */
public class SOAPFaultFactory
{
  /** Logger */
  private static Logger log = Logger.getLogger(SOAPFaultFactory.class);

  /**
   * Generates a SOAP Fault with the correct SOAPVersion depending on the passed SOAPEnvelope
   *
   * @param httpRequest
   * @param httpResponse
   * @param soapEnvelope
   * @param validationResult
   * @param faultActor
   * @return a SOAP Fault envelope
   */
  static public SOAPEnvelope generateSOAPFault(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
    SOAPEnvelope soapEnvelope, ExtendedResult validationResult, String faultActor)
  {
    // With no incoming envelope to inspect, SOAP 1.1 is used.
    if (soapEnvelope == null)
      return generateSOAP11Fault(httpRequest, httpResponse, validationResult, faultActor);

    String ns = soapEnvelope.getNamespace().getNamespaceURI();

    // Only the SOAP 1.1 envelope namespace selects 1.1. Any other namespace, including an
    // unrecognised one, produces a 1.2 fault.
    if ("http://schemas.xmlsoap.org/soap/envelope/".equals(ns))
      return generateSOAP11Fault(httpRequest, httpResponse, validationResult, faultActor);
    else
      return generateSOAP12Fault(httpRequest, httpResponse, validationResult, faultActor);
  }

  /**
   * Generates a SOAP 1.1 Fault
   *
   * @param httpRequest
   * @param httpResponse
   * @param validationResult
   * @param faultActor
   */
  static protected SOAPEnvelope generateSOAP11Fault(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
    ExtendedResult validationResult, String faultActor)
  {
    if (log.isDebugEnabled())
      log.debug("Generating SOAP fault for faultActor=" + faultActor);

    SOAPFactory soapFactory = OMAbstractFactory.getSOAP11Factory();

    SOAPEnvelope envelope = soapFactory.getDefaultEnvelope();

    // Binding fault details assuming a Web service implementation
    SOAPFault fault = soapFactory.createSOAPFault(envelope.getBody());

    // Binding - Fault Code
    SOAPFaultCode code = soapFactory.createSOAPFaultCode(fault);
    // The code text joins the envelope prefix's Client code and the wsse code with a dot. For
    // example, a prefix p gives p:Client.wsse:FailedAuthentication.
    String codeValueString1 = envelope.getNamespace().getPrefix() + ":" + "Client";
    String codeValueString2 = "wsse:FailedAuthentication";
    code.setText(codeValueString1 + "." + codeValueString2);
    // Declaring wsse on the code element lets the prefix used in its text resolve.
    code.declareNamespace("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "wsse");

    // Actor
    if (faultActor != null)
    {
      // A role element is added only when an actor was given.
      SOAPFaultRole faultRole = soapFactory.createSOAPFaultRole(fault);

      faultRole.setText(faultActor);
    }

    // Fault reason is given general text information
    SOAPFaultReason faultReason = soapFactory.createSOAPFaultReason(fault);
    // Reason and detail carry the same text: the result's code, plus its message localized for the
    // request's locale when one exists. For example, code 30 with no message gives "Validation
    // failed. Error code: 30".
    if (validationResult == null)
      faultReason.setText("No compatible tokens found on the request");
    else
    {
      String reason = "Validation failed. Error code: " + validationResult.getCode();

      // The request's locale is read here, so httpRequest must be non-null whenever a result is
      // supplied.
      String localizedValidationMessage = validationResult.getLocalizedMessage(httpRequest.getLocale());

      if (localizedValidationMessage != null)
        reason += " Error message: " + localizedValidationMessage;

      faultReason.setText(reason);
    }

    // Fault detail
    SOAPFaultDetail faultDetail = soapFactory.createSOAPFaultDetail(fault);
    if (validationResult == null)
      faultDetail.setText("No compatible tokens found on the request");
    else
    {
      String reason = "Validation failed. Error code: " + validationResult.getCode();

      String localizedValidationMessage = validationResult.getLocalizedMessage(httpRequest.getLocale());

      if (localizedValidationMessage != null)
        reason += " Error message: " + localizedValidationMessage;

      faultDetail.setText(reason);
    }

    return envelope;
  }

  /**
   * Generates a SOAP 1.2 Fault
   *
   * @param httpRequest
   * @param httpResponse
   * @param validationResult
   * @param faultActor
   */
  static protected SOAPEnvelope generateSOAP12Fault(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
    ExtendedResult validationResult, String faultActor)
  {
    if (log.isDebugEnabled())
      log.debug("Generating SOAP fault for faultActor=" + faultActor);

    SOAPFactory soapFactory = OMAbstractFactory.getSOAP12Factory();

    SOAPEnvelope envelope = soapFactory.getDefaultEnvelope();

    // Binding fault details assuming a Web service implementation
    SOAPFault fault = soapFactory.createSOAPFault(envelope.getBody());

    // Binding - Fault Code
    SOAPFaultCode code = soapFactory.createSOAPFaultCode(fault);

    SOAPFaultValue value = soapFactory.createSOAPFaultValue(code);

    // SOAP 1.2 puts Sender in a Value child of the code instead of text on the code itself.
    value.setText(envelope.getNamespace().getPrefix() + ":" + "Sender");

    code.setValue(value);

    // The wsse code moves into a Subcode with its own Value, rather than being joined to the main
    // code with a dot as in 1.1.
    SOAPFaultSubCode subcode1 = soapFactory.createSOAPFaultSubCode(code);
    SOAPFaultValue subvalue1 = soapFactory.createSOAPFaultValue(subcode1);
    String codeValueString1 = "wsse:FailedAuthentication";

    // The wsse prefix is declared on the subcode value whose text uses it.
    subvalue1.declareNamespace("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "wsse");
    subvalue1.setText(codeValueString1);

    // Actor
    if (faultActor != null)
    {
      SOAPFaultRole faultRole = soapFactory.createSOAPFaultRole(fault);

      faultRole.setText(faultActor);
    }

    // Fault reason is given general text information
    SOAPFaultReason faultReason = soapFactory.createSOAPFaultReason(fault);
    if (validationResult == null)
      faultReason.setText("No security tokens found on the request");
    else
    {
      // The reason follows the same rule as in 1.1: the error code, plus the localized message
      // when present.
      String reason = "Validation failed. Error code: " + validationResult.getCode();

      String localizedValidationMessage = validationResult.getLocalizedMessage(httpRequest.getLocale());

      if (localizedValidationMessage != null)
        reason += " Error message: " + localizedValidationMessage;

      faultReason.setText(reason);
    }

    SOAPFaultDetail faultDetail = soapFactory.createSOAPFaultDetail(fault);
    if (validationResult == null)
      faultDetail.setText("No compatible tokens found on the request");
    else
    {
      // The detail repeats the reason's code and message.
      String detailText = "Validation failed. Error code: " + validationResult.getCode();

      String localizedValidationMessage = validationResult.getLocalizedMessage(httpRequest.getLocale());

      if (localizedValidationMessage != null)
        detailText += " Error message: " + localizedValidationMessage;

      faultDetail.setText(detailText);
    }

    return envelope;
  }

  /**
   * Generates a SOAP 1.1 Fault communicating the parameters and the failed authentication information
   *
   * @param reason
   * @param detail
   */
  static public SOAPEnvelope generateSOAP11AuthenticationFailedFault(String reason, String detail)
  {
    if (log.isDebugEnabled())
      log.debug("Generating SOAP 1.1 fault");

    // Always SOAP 1.1, whatever the caller's envelope version.
    SOAPFactory soapFactory = OMAbstractFactory.getSOAP11Factory();

    SOAPEnvelope envelope = soapFactory.getDefaultEnvelope();

    // Binding fault details assuming a Web service implementation
    SOAPFault fault = soapFactory.createSOAPFault(envelope.getBody());

    // Binding - Fault Code
    SOAPFaultCode code = soapFactory.createSOAPFaultCode(fault);
    String codeValueString1 = envelope.getNamespace().getPrefix() + ":" + "Client";
    String codeValueString2 = "wsse:FailedAuthentication";
    code.declareNamespace("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "wsse");
    code.setText(codeValueString1 + "." + codeValueString2);

    // Fault reason is given general text information
    if (reason != null)
    {
      SOAPFaultReason faultReason = soapFactory.createSOAPFaultReason(fault);
      faultReason.setText(reason);
    }

    if (detail != null)
    {
      SOAPFaultDetail faultDetail = soapFactory.createSOAPFaultDetail(fault);
      faultDetail.setText(detail);
    }

    return envelope;
  }

  /**
   * Sets a SOAPFault on a HTTP Response
   *
   * @param httpResponse
   * @param fault
   * @throws {@link SSOException} if the content cannot be set on the response
   */
  static public void setSOAPFaultOnHTTPResponse(HttpServletResponse httpResponse, SOAPEnvelope fault) throws SSOException
  {
    // A null fault writes nothing and leaves the response untouched.
    if (fault == null)
      return;

    // The encoding is set before getWriter because a servlet writer's charset is fixed once the
    // writer is obtained.
    httpResponse.setCharacterEncoding("UTF-8");

    PrintWriter writer = null;

    try
    {
      writer = httpResponse.getWriter();
    }
    catch (IOException e)
    {
      log.error("Cannot get response writer to return the SOAPFault", e);
      // An IOException is logged and rethrown wrapped in SSOException, so the fault is never
      // partially written.
      throw new SSOException("Cannot get response writer to return the SOAPFault", e);
    }

    // toString serialises the whole envelope as XML text.
    String faultString = fault.toString();

    writer.println(faultString);

    SOAPVersion faultVersion = fault.getVersion();

    // Set the proper content type
    if (faultVersion.equals(SOAP11Version.getSingleton()))
    {
      httpResponse.setContentType("text/xml");
    }
    else
    {
      httpResponse.setContentType("application/soap+xml");
    }
  }
}
