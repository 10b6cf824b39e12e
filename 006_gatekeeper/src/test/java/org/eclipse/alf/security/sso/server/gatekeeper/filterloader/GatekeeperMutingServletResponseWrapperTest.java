package org.eclipse.alf.security.sso.server.gatekeeper.filterloader;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class GatekeeperMutingServletResponseWrapperTest {

    @Test
    public void applicationLogoutLeavesTheResponseUntouched() throws Exception {
        final List<String> calls = new ArrayList<String>();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { HttpServletResponse.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName());
                        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });

        // what an application's logout page typically does
        HttpServletResponse app = new GatekeeperMutingServletResponseWrapper(response);
        app.setStatus(200);
        app.setContentType("text/html");
        app.addCookie(new Cookie("JSESSIONID", ""));
        app.setHeader("Set-Cookie", "app=; Max-Age=0");
        app.getWriter().print("<html>Bye</html>");
        app.getWriter().flush();
        app.getOutputStream().write(new byte[] { 1, 2, 3 });
        app.sendRedirect("/login");
        app.sendError(500, "oops");
        app.flushBuffer();
        app.reset();

        assertEquals("[]", calls.toString());
    }
}
