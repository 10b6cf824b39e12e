/*
 * Holds the delegation state shared by credential types: an optional principal (delegated)
 * credentials object, an optional granting credentials object and a namespace string. Subclasses
 * supply the security token, and toOMElement serializes it to XML. copyFrom and the copy
 * constructor deep-copy the delegation pair through clone. reset clears the pair but leaves the
 * namespace untouched.
 */
package org.eclipse.alf.security.sso.common.credentials;

import java.io.Serializable;

import org.apache.axiom.om.OMElement;
import org.eclipse.alf.security.sso.common.ws.model.security.secext.token.SecurityToken;

/**
 * Authentication credentials. Provides common processing.
 *
 */
public abstract class AbstractAuthnCredentials implements IAuthnCredentials, Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    private IAuthnCredentials principalCredentials;

    private IAuthnCredentials grantingCredentials;
    
    private String namespace;

    AbstractAuthnCredentials()
    {
        // Starts with no principal or granting credentials, so isDelegated is false until a
        // principal with a subject name is set.
        reset();
    }
    
    AbstractAuthnCredentials(final AbstractAuthnCredentials abstractAuthnCreds)
    {
    	// Clearing first matters because copyFrom only overwrites fields that are non-null in the
    	// source, so a source with null fields leaves this copy with nulls.
    	this.reset();
    	this.copyFrom(abstractAuthnCreds);
    }

    public IAuthnCredentials copyFrom(final IAuthnCredentials credentials)
    {
        // A null source, or one that is not an AbstractAuthnCredentials, is ignored and this
        // object is returned unchanged; the namespace is never copied.
        if ((credentials != null) && (credentials instanceof AbstractAuthnCredentials))
        {
            final AbstractAuthnCredentials abstractCredentials = (AbstractAuthnCredentials) credentials;
            if (abstractCredentials.principalCredentials != null)
            {
                 principalCredentials = (IAuthnCredentials) abstractCredentials.principalCredentials.clone();
            }

            if (abstractCredentials.grantingCredentials != null)
            {
                 grantingCredentials = (IAuthnCredentials) abstractCredentials.grantingCredentials.clone();
            }
        }
        return this;
    }

    public IAuthnCredentials reset()
    {
        principalCredentials = null;
        grantingCredentials = null;
        return this;
    }

    public boolean isDelegated()
    {
        // Delegation is decided by the principal's subject name alone: a subject of "  " trims to
        // length 0 and counts as not delegated.
        if ((principalCredentials != null) && (principalCredentials.getSubjectName() != null)
                        && (principalCredentials.getSubjectName().trim().length() > 0))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public IAuthnCredentials getPrincipalCredentials()
    {
        return principalCredentials;
    }

    public IAuthnCredentials setPrincipalCredentials(final IAuthnCredentials principalCredentials)
    {
        this.principalCredentials = principalCredentials;
        return this;
    }

    public IAuthnCredentials getGrantingCredentials()
    {
        return grantingCredentials;
    }

    public IAuthnCredentials setGrantingCredentials(final IAuthnCredentials grantingCredentials)
    {
        this.grantingCredentials = grantingCredentials;
        return this;
    }
    
   public OMElement toOMElement()
   {
	   OMElement el;
	   SecurityToken securityToken;

	   // The subclass's toSecurityToken decides the XML shape; this method only serializes that
	   // token with toOM.
	   securityToken = toSecurityToken();

	   el = securityToken.toOM();
	   
	   return el;
   }

    @Override
    public abstract Object clone(); //force all subclasses to implement Cloneable
    
   @Override
   public String getNamespace()
   {
	   return namespace;
   }
   
   @Override
   public void setNamespace(String namespace)
   {
	   this.namespace = namespace;
   }   

}
