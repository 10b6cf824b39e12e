/*
 * Sends HTTP requests with HttpURLConnection and turns each answer into a Page holding its URL,
 * status, headers and a UTF-8 body. Every request goes through request(), which first drops
 * cookies whose expiry has passed, then sends the rest in one Cookie header along with the extra
 * headers and, for a POST, the url-encoded form. Afterwards it updates the jar from the Set-Cookie
 * headers. submit() reads the page's first form with regular expressions, resolves its action
 * against the page's URL and sends it by its method. follow() repeats GET on Location while the
 * status is 3xx.
 */
package org.eclipse.alf.security.sso.example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the tests drive the example with, as a browser would: a cookie jar that drops expired
 * cookies, redirects followed on request, and the HTML forms of a page (the federation server's login form, the auto-posted
 * sign-in result) submitted with their hidden inputs.
 */
class Browser
{
    /**
     * Only the first form counts, because form() calls find() once; DOTALL lets the form span
     * lines, and the lazy .*? stops at the first closing tag.
     */
    private static final Pattern FORM = Pattern.compile("<form\\b([^>]*)>(.*?)</form>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Captures the text between <input and the next '>' for attributes() to split.
     */
    private static final Pattern INPUT = Pattern.compile("<input\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * A name and a double- or single-quoted value, in group 2 or group 3; attributes with unquoted
     * values are not matched and so are left out.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    /** name to value; the tests' servers all run on 127.0.0.1 */
    final Map<String, String> cookies = new LinkedHashMap<String, String>();

    /** name to the time (ms) a cookie with Max-Age or Expires expires at; such a cookie is dropped then */
    private final Map<String, Long> expiries = new LinkedHashMap<String, Long>();

    /** Extra request headers sent with every request */
    final Map<String, String> headers = new LinkedHashMap<String, String>();

    /**
     * One answer, filled by request(); url is the URL that was asked for, against which relative
     * form actions and Location headers are resolved.
     */
    static class Page
    {
        String url;
        int status;
        String body;
        Map<String, List<String>> headers;

        String location()
        {
            List<String> values = headers.get("Location");
            // Only the first Location value is used; a page without one, such as a 200, gives
            // null.
            return values != null ? values.get(0) : null;
        }

        /** The value of a "name=value" line of the example servlet's answer, or null */
        String line(String name)
        {
            // Splits on LF or CRLF, and the first matching line wins; e.g. for the line
            // "remoteUser=alice", line("remoteUser") gives "alice".
            for (String line : body.split("\r?\n"))
            {
                if (line.startsWith(name + "="))
                {
                    // Everything after the first '=' is kept, so a value may itself contain '='.
                    return line.substring(name.length() + 1);
                }
            }
            return null;
        }

        /** The form's attributes (key "@action", "@method") and its inputs' names and values */
        Map<String, String> form()
        {
            Matcher m = FORM.matcher(body);
            if (m.find() == false)
            {
                // Fails the test with the whole body, so the unexpected page shows in the report.
                throw new AssertionError("No form on " + url + ":\n" + body);
            }
            Map<String, String> form = attributes(m.group(1));
            Map<String, String> result = new LinkedHashMap<String, String>();
            // A form without an action is sent back to the page's own URL; submit() removes both
            // '@' keys before sending.
            result.put("@action", form.containsKey("action") ? form.get("action") : url);
            // HTML's default method.
            result.put("@method", form.containsKey("method") ? form.get("method") : "get");
            Matcher inputs = INPUT.matcher(m.group(2));
            while (inputs.find())
            {
                Map<String, String> input = attributes(inputs.group(1));
                if (input.containsKey("name"))
                {
                    // A later input with the same name overwrites an earlier one, and an input
                    // without a value is sent as the empty string; unnamed inputs are skipped.
                    result.put(input.get("name"), input.containsKey("value") ? input.get("value") : "");
                }
            }
            return result;
        }
    }

    /** The query parameters of a URL, decoded */
    static Map<String, String> query(String url) throws IOException
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        int q = url.indexOf('?');
        if (q < 0)
        {
            // A URL without '?' gives an empty map.
            return result;
        }
        // A repeated key keeps its last value; e.g. "?wa=wsignin1.0&wctx=a%2Bb" gives wa mapped to
        // wsignin1.0 and wctx mapped to a+b.
        for (String pair : url.substring(q + 1).split("&"))
        {
            int eq = pair.indexOf('=');
            // A pair without '=' maps to the empty string.
            result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return result;
    }

    private static Map<String, String> attributes(String text)
    {
        Map<String, String> result = new LinkedHashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find())
        {
            // Names are lowercased so ACTION and action match alike; values are HTML-unescaped.
            result.put(m.group(1).toLowerCase(), unescape(m.group(2) != null ? m.group(2) : m.group(3)));
        }
        return result;
    }

    private static String unescape(String s)
    {
        StringBuffer sb = new StringBuffer();
        // Handles the five named entities and decimal or hex character references; any other
        // entity is left as it stands.
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|quot|amp|apos);").matcher(s);
        while (m.find())
        {
            String e = m.group(1);
            String c = e.startsWith("#x") ? String.valueOf((char) Integer.parseInt(e.substring(2), 16))
                    : e.startsWith("#") ? String.valueOf((char) Integer.parseInt(e.substring(1)))
                    : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : e.equals("amp") ? "&" : "'";
            // quoteReplacement keeps a decoded '$' or '\' from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        // Copies the text after the last entity, or all of it when there is none.
        m.appendTail(sb);
        return sb.toString();
    }

    Page get(String url) throws IOException
    {
        return request("GET", url, null);
    }

    Page post(String url, Map<String, String> form) throws IOException
    {
        return request("POST", url, form);
    }

    /** Submits the page's form with its inputs, the given values replacing or adding some */
    Page submit(Page page, Map<String, String> values) throws IOException
    {
        // form() builds a fresh map, so removing the '@' keys leaves the page unchanged.
        Map<String, String> form = page.form();
        String action = new URL(new URL(page.url), form.remove("@action")).toString();
        String method = form.remove("@method");
        if (values != null)
        {
            // The given values win over the form's own inputs; null adds nothing.
            form.putAll(values);
        }
        // Any method other than post, compared ignoring case, is sent as GET with the fields
        // appended to the action's query.
        if ("post".equalsIgnoreCase(method))
        {
            return post(action, form);
        }
        return get(action + (action.contains("?") ? "&" : "?") + encode(form));
    }

    /** Follows the redirects of a page with GET requests, at most ten */
    Page follow(Page page) throws IOException
    {
        // Stops at the first page that is not a 3xx, or after ten redirects, and returns the last
        // page fetched.
        for (int i = 0; i < 10 && page.status / 100 == 3; i++)
        {
            // Location may be relative, so it is resolved against the page's URL.
            page = get(new URL(new URL(page.url), page.location()).toString());
        }
        return page;
    }

    static String encode(Map<String, String> form) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet())
        {
            if (sb.length() > 0)
            {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private Page request(String method, String url, Map<String, String> form) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed here, so the tests can inspect the 3xx and its Location;
        // follow() takes them one step at a time.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        // Only cookies with a recorded expiry at or before now are dropped; cookies without an
        // expiry stay until a Set-Cookie header deletes them.
        cookies.keySet().removeIf(name -> expiries.containsKey(name) && expiries.get(name) <= System.currentTimeMillis());
        if (cookies.isEmpty() == false)
        {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : cookies.entrySet())
            {
                // All cookies go out in one header, e.g. "a=1; b=2", whatever their path or
                // domain.
                sb.append(sb.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
            }
            c.setRequestProperty("Cookie", sb.toString());
        }
        // Set after Cookie, so an extra header named Cookie replaces the one built from the jar.
        for (Map.Entry<String, String> e : headers.entrySet())
        {
            c.setRequestProperty(e.getKey(), e.getValue());
        }
        if (form != null)
        {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(encode(form).getBytes("UTF-8"));
            out.close();
        }
        Page page = new Page();
        page.url = url;
        // getResponseCode sends the request and waits for the status line.
        page.status = c.getResponseCode();
        page.headers = c.getHeaderFields();
        // For 4xx and 5xx getInputStream throws, so the error stream is read instead; it may be
        // null when there is no body.
        InputStream in = page.status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null)
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;)
            {
                body.write(buffer, 0, n);
            }
            in.close();
        }
        // The body is decoded as UTF-8, whatever charset the response names.
        page.body = body.toString("UTF-8");
        List<String> setCookies = page.headers.get("Set-Cookie");
        if (setCookies != null)
        {
            for (String header : setCookies)
            {
                // HttpCookie.parse can yield several cookies from one header.
                for (HttpCookie cookie : HttpCookie.parse(header))
                {
                    // Max-Age=0, or an Expires date in the past (a negative age), deletes it
                    if (cookie.getMaxAge() == 0 || (cookie.getMaxAge() < 0 && header.toLowerCase().contains("expires=")))
                    {
                        cookies.remove(cookie.getName());
                    }
                    else
                    {
                        cookies.put(cookie.getName(), cookie.getValue());
                        if (cookie.getMaxAge() > 0)
                        {
                            // Max-Age is in seconds; e.g. Max-Age=60 received at t ms expires at t
                            // + 60000.
                            expiries.put(cookie.getName(), System.currentTimeMillis() + cookie.getMaxAge() * 1000);
                        }
                        else
                        {
                            // A cookie without Max-Age lives until it is deleted, so any earlier
                            // expiry under its name must go.
                            expiries.remove(cookie.getName());
                        }
                    }
                }
            }
        }
        return page;
    }
}
