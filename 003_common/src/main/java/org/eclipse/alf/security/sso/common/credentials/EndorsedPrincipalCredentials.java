/*
 * Represents a username that is vouched for by another set of credentials rather than proven by a
 * password. It reuses its parent's username-token form: toSecurityToken drops the password and
 * adds an empty EndorsedPrincipalToken marker element. The two compatibility checks accept a
 * username token only when the password is absent and that marker is present. The endorsing
 * credentials travel alongside in a field that copyFrom and clone deep-copy and that reset clears.
 */
package org.eclipse.alf.security.sso.common.credentials;

import java.io.Serializable;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.log4j.Logger;
import org.eclipse.alf.security.sso.common.SSOException;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.UsernameToken;

/**
 * Endorsed Principal credentials - unchecked principal name. Endorsed by another named credentials.
 * Extends username/password credentials; for endorsing, the password is not used.
 *
 */
public class EndorsedPrincipalCredentials extends UsernamePasswordCredentials implements IAuthnCredentials, Cloneable,
                Serializable
{
    private static final long serialVersionUID = -3506471746957639011L;

    private static final Logger log = Logger.getLogger(EndorsedPrincipalCredentials.class);

    public final static String CREDENTIALS_TYPE = "EndorsedPrincipal";

    protected final static String wsseNS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    public final static String ENDORSED_PRINCIPAL_TOKEN_LN = "EndorsedPrincipalToken";

    public final static String ENDORSING_SECURITY_TOKEN_LN = "EndorsingSecurityToken";

    public final static String ENDORSED_PRINCIPAL_TOKEN_NS = "http://xmlschema.serena.com/sso/EndorsedPrincipalToken";

    public final static String ENDORSED_PRINCIPAL_TOKEN_PREFIX = "sso";

    /**
     * Held by reference when set through the constructor or setter; copyFrom and clone replace it
     * with a clone.
     */
    private IAuthnCredentials endorsingCredentials;

    EndorsedPrincipalCredentials()
    {
        resetInternal();

    }

    /**
     * Copies the username/password state from the parent but always starts without endorsing
     * credentials; clone adds them afterwards.
     */
    EndorsedPrincipalCredentials(final UsernamePasswordCredentials credentials)
    {
        super(credentials);
        resetInternal();
    }

    EndorsedPrincipalCredentials(final String username)
    {
        super(username, null);
        resetInternal();
    }

    EndorsedPrincipalCredentials(final String username, final IAuthnCredentials endorsingCredentials)
    {
        super(username, null);
        resetInternal();
        this.endorsingCredentials = endorsingCredentials;
    }

    /**
     * An endorsed source copies the parent state and a clone of its endorsing credentials. A plain
     * UsernamePasswordCredentials source copies only the parent state, leaving endorsing
     * credentials null after the reset. Any other type, or null, leaves this object unchanged.
     */
    @Override
    public IAuthnCredentials copyFrom(final IAuthnCredentials other)
    {
        if (other != null)
        {
            if (other instanceof EndorsedPrincipalCredentials)
            {
                final EndorsedPrincipalCredentials otherEndorsedPrincipalCredentials = (EndorsedPrincipalCredentials) other;

                // Reset first so that earlier endorsing credentials don't survive when the source
                // has none.
                reset();

                super.copyFrom(other);

                if (otherEndorsedPrincipalCredentials.endorsingCredentials != null)
                {
                    endorsingCredentials = (IAuthnCredentials) otherEndorsedPrincipalCredentials.endorsingCredentials.clone();
                }
            }
            else if (other instanceof UsernamePasswordCredentials)
            {
                reset();
                super.copyFrom(other);
            }
        }

        return this;
    }

    @Override
    public IAuthnCredentials reset()
    {
        super.reset();

        resetInternal();
        return this;
    }

    private void resetInternal()
    {
        this.endorsingCredentials = null;
    }

    @Override
    public String getType()
    {
        return CREDENTIALS_TYPE;
    }

    public IAuthnCredentials getEndorsingCredentials()
    {
        return endorsingCredentials;
    }

    public void setEndorsingCredentials(IAuthnCredentials endorsingCredentials)
    {
        this.endorsingCredentials = endorsingCredentials;
    }

    @Override
    public String toString()
    {
        // Produces text such as username: "bob" endorsing credentials {X509:CN=svc}; only the
        // endorser's type and subject name are shown, and no password.
        final StringBuilder sb = new StringBuilder();

        sb.append("username: \"");
        sb.append(getUsername());

        sb.append("\" endorsing credentials ");

        if (getEndorsingCredentials() != null)
        {
            sb.append("{");

            sb.append(getEndorsingCredentials().getType());
            sb.append(":");
            sb.append(getEndorsingCredentials().getSubjectName());

            sb.append("}");
        }
        else
        {
            sb.append("{not set}");
        }

        return sb.toString();
    }

    @Override
    public int hashCode()
    {
        // The hash follows the toString text, so objects with the same username and the same
        // endorser type and subject hash alike. Changing either after insertion into a hash set
        // changes the hash.
        return toString().hashCode();
    }

    @Override
    public SecurityToken toSecurityToken()
    {
        // The parent builds the username token; the password is then cleared so the token carries
        // only the name, which isCompatibleSecurityToken requires.
        final UsernameToken usernameToken = (UsernameToken) super.toSecurityToken();
        usernameToken.setPassword(null);
        final OMNamespace endorsedPrincipalTokenElNS = OMAbstractFactory.getOMFactory().createOMNamespace(
                        EndorsedPrincipalCredentials.ENDORSED_PRINCIPAL_TOKEN_NS,
                        EndorsedPrincipalCredentials.ENDORSED_PRINCIPAL_TOKEN_PREFIX);

        final OMElement endorsedPrincipalTokenEl = OMAbstractFactory.getOMFactory().createOMElement(
                        EndorsedPrincipalCredentials.ENDORSED_PRINCIPAL_TOKEN_LN, endorsedPrincipalTokenElNS);

        // The empty marker element is what tells this token apart from a plain username token when
        // it is read back.
        usernameToken.addAnyElement(endorsedPrincipalTokenEl);

        usernameToken.addId();

        return usernameToken;
    }

    public static boolean isCompatibleElement(final OMElement el)
    {
        // Requires all three: a username-token element, no Password child in the WS-Security
        // namespace and an EndorsedPrincipalToken child in the endorsed-principal namespace. A
        // non-username element short-circuits, leaving hasPasswordElement true, so the result is
        // false.
        boolean isUsernameToken = UsernamePasswordCredentials.isCompatibleElement(el);
        boolean hasPasswordElement = true;
        boolean hasEndorsedPrincipalTokenElement = false;

        if (isUsernameToken)
        {
            OMElement passwordEl = el.getFirstChildWithName(new QName(wsseNS, "Password"));
            OMElement endorsedPrincipalTokenEl = el.getFirstChildWithName(new QName(EndorsedPrincipalCredentials.ENDORSED_PRINCIPAL_TOKEN_NS, EndorsedPrincipalCredentials.ENDORSED_PRINCIPAL_TOKEN_LN));

            hasPasswordElement = (passwordEl != null);
            hasEndorsedPrincipalTokenElement = (endorsedPrincipalTokenEl != null);
        }

        return isUsernameToken && !hasPasswordElement && hasEndorsedPrincipalTokenElement;
    }

    public static boolean isCompatibleSecurityToken(final SecurityToken securityToken)
    {
        // if not UsernameSecurityToken - not compatible
        if (!UsernamePasswordCredentials.isCompatibleSecurityToken(securityToken))
        {
            return false;
        }

        // if UsernameSecurityToken with password (even empty) - not compatible
        UsernameToken usernameToken = (UsernameToken) securityToken;
        if (usernameToken.getPassword() != null)
        {
            return false;
        }

        // if UsernameSecurityToken with EndorsedPrincipal - compatible
        @SuppressWarnings("unchecked")
        List<OMElement> anyList = securityToken.getAnyElementList();
        if ((anyList == null) || (anyList.size() == 0))
        {
            return false;
        }

        OMElement found = null;
        QName elQName;

        final QName targetElQName = new QName(ENDORSED_PRINCIPAL_TOKEN_NS, ENDORSED_PRINCIPAL_TOKEN_LN);

        for (OMElement el : anyList)
        {
            // The element's own namespace is used, else its default namespace; an element with
            // neither can't match and is skipped.
            OMNamespace elNS = el.getNamespace();
            if (elNS == null)
            {
                elNS = el.getDefaultNamespace();
            }
            if (elNS == null)
            {
                continue;
            }

            // Matching is by namespace URI and local name, so the prefix used in the token doesn't
            // matter.
            elQName = new QName(elNS.getNamespaceURI(), el.getLocalName());
            if (elQName.equals(targetElQName))
            {
                found = el;
                break;
            }
        }

        if (found == null)
        {
            return false;
        }

        return true;
    }

    @Override
    public IAuthnCredentials fromOMElement(final OMElement el) throws SSOException
    {
        if (el == null)
        {
            final String errorMessage = "Null element";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        if (!isCompatibleElement(el))
        {
            final String errorMessage = "Not compatible element";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        // Reset clears any earlier endorsing credentials, and nothing in this method sets them
        // again; only the parent's parse of the username follows.
        reset();

        super.fromOMElement(el);

        return this;
    }

    @Override
    public IAuthnCredentials fromSecurityToken(final SecurityToken securityToken) throws SSOException
    {
        // An incompatible token is rejected before reset, so the object keeps its previous state.
        if (!isCompatibleSecurityToken(securityToken))
        {
            final String errorMessage = "Not compatible WS model object";
            log.error(errorMessage);
            throw new SSOException(errorMessage);
        }

        reset();

        super.fromSecurityToken(securityToken);

        return this;
    }

    @Override
    public Object clone()
    {
        // The copy constructor clears endorsing credentials, so they are cloned in separately
        // here; a null endorser stays null.
        final EndorsedPrincipalCredentials cloned = new EndorsedPrincipalCredentials(this);
        if (endorsingCredentials != null)
        {
            cloned.endorsingCredentials = (IAuthnCredentials) endorsingCredentials.clone();
        }
        return cloned;
    }
}
