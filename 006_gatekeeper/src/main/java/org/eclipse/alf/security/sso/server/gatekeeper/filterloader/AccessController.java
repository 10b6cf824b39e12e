/*
 * Wraps java.security.AccessController with static methods. The doPrivileged overloads pick their
 * branch by checking System.getSecurityManager on each call. getContext and checkPermission always
 * delegate, whether or not a manager is installed.
 */
package org.eclipse.alf.security.sso.server.gatekeeper.filterloader;

import java.security.AccessControlContext;
import java.security.AccessControlException;
import java.security.Permission;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Delegates to java.security.AccessController only when a security manager
 * is installed; otherwise the actions are run directly.
 */
public class AccessController
{
    
    /**
     * Private constructor: the class is used only through its static methods.
     */
    private AccessController()
    {
        
    }
    
    private static boolean hasSecurityManager() 
    {
        SecurityManager securityManager = System.getSecurityManager();
        if(securityManager != null) {
            return true;
        }
        return false;
    }
    
    public static Object doPrivileged(final PrivilegedAction action)
    {
        if(hasSecurityManager()) {
            return java.security.AccessController.doPrivileged(action);
        }
        
        // Runs the action on the caller's thread and returns its result unchanged.
        return action.run();
    }
    
    public static Object doPrivileged(final PrivilegedAction action, AccessControlContext context)
    {
        if(hasSecurityManager()) {
            return java.security.AccessController.doPrivileged(action, context);
        }
        
        // Without a security manager the context argument is ignored.
        return action.run();
    }
    
    public static Object doPrivileged(final PrivilegedExceptionAction action)
    throws PrivilegedActionException
    {
        if(hasSecurityManager()) {
            return java.security.AccessController.doPrivileged(action);
        }
        
        // Mirrors the JDK's behaviour: unchecked exceptions pass through as they are, while
        // checked exceptions are wrapped in PrivilegedActionException, so callers handle both
        // branches the same way.
        try {
            return action.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PrivilegedActionException(e);
        }
    }
     
    public static Object doPrivileged(final PrivilegedExceptionAction action, AccessControlContext context)
    throws PrivilegedActionException
    {
        if(hasSecurityManager()) {
            return java.security.AccessController.doPrivileged(action, context);
        }
        
        // Same wrapping as the overload above; the context is ignored here too.
        try {
            return action.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PrivilegedActionException(e);
        }
    }
     
    public static AccessControlContext getContext() 
    {
        // Called even without a security manager, this still returns the current context from the
        // JDK.
        return java.security.AccessController.getContext();
    }
    
    public static void checkPermission(Permission perm)
    throws AccessControlException 
    {
        java.security.AccessController.checkPermission(perm);
    }
}
