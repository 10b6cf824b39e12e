package org.eclipse.alf.security.sso.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The example web application's one servlet: it answers every request with what the gatekeeper
 * in front of it passed on, one "name=value" line each: the remote user, the principal, the
 * authentication type, the alfsso.gatekeeper.* request attributes, the token header and the
 * length of the request body it could read.
 */
public class ExampleServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /** Prefix of the request attributes the gatekeeper sets */
    private static final String ATTRIBUTE_PREFIX = "alfsso.gatekeeper.";

    /** The header the gatekeeper passes the token in (its OutboundTokenHTTPHeaderName default) */
    private static final String TOKEN_HEADER = "ALFSSOAuthNToken";

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.println("remoteUser=" + request.getRemoteUser());
        Principal principal = request.getUserPrincipal();
        out.println("principal=" + (principal != null ? principal.getName() : null));
        out.println("authType=" + request.getAuthType());
        List<String> names = new ArrayList<String>();
        for (Enumeration<String> e = request.getAttributeNames(); e.hasMoreElements();)
        {
            String name = e.nextElement();
            if (name.startsWith(ATTRIBUTE_PREFIX))
            {
                names.add(name);
            }
        }
        Collections.sort(names);
        for (String name : names)
        {
            out.println(name + "=" + request.getAttribute(name));
        }
        out.println(TOKEN_HEADER + "=" + request.getHeader(TOKEN_HEADER));
        // what a SOAP entry point reads: the request body the gatekeeper has already examined
        int bodyLength = 0;
        InputStream in = request.getInputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;)
        {
            bodyLength += n;
        }
        out.println("bodyLength=" + bodyLength);
        out.flush();
    }
}
