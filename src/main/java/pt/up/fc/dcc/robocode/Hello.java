package pt.up.fc.dcc.robocode;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class Hello
 */
@WebServlet(description="Just a test", urlPatterns="/Hello")
public class Hello extends HttpServlet {
    
    private static final long serialVersionUID = 1L;

    /**
     * @see HttpServlet#HttpServlet()
     */
    public Hello () {
        super ();
    }

    /**
     * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
     */
    @Override
    protected void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        response.setContentType ("text/html");
        PrintWriter out = response.getWriter ();
        out.println ("<html>\n\t<body>");

        out.println ("\t\t<h3>Hello Servlet</h3>");
        // Every echoed value passes through escapeHtml, so request text shows as literal
        // characters rather than markup.
        out.println ("\t\t<pre>user: " + escapeHtml (request.getRemoteUser ()) + "</pre>");
        out.println ("\t\t<pre>user: " + escapeHtml (request.getUserPrincipal()) + "</pre>");

        // Only the scheme is shown, never the credentials.
        out.println ("\t\t<pre> Authorization: " + escapeHtml (request.getAuthType ()) + "</pre>");

        String auth = request.getHeader("Authorization");
        // Keeps the text after the first space, e.g. "Basic abc" yields "abc".
        String b64 = auth.split("\\ ")[1];
        Base64.Decoder decoder = Base64.getDecoder();
        // Decoded bytes become a String using the platform default charset.
        String token = new String (decoder.decode(b64.getBytes()));
        // Splits at the first colon only, so "a:b:c" gives user "a"; the password is not shown.
        String[] pair = token.split (":", 2);
        String user = pair[0];

        out.println ("\t\t<pre> user:" + escapeHtml (user) + "</pre>");

        out.println ("\t</body>\n</html>");
    }

    /**
     * Replaces the five HTML special characters with entities, e.g. "<a&b>" becomes
     * "&lt;a&amp;b&gt;". String.valueOf turns null into the text "null".
     */
    private static String escapeHtml (Object value) {
        String text = String.valueOf (value);
        StringBuilder sb = new StringBuilder (text.length ());
        for (char c : text.toCharArray ()) {
            switch (c) {
                case '<': sb.append ("&lt;"); break;
                case '>': sb.append ("&gt;"); break;
                case '&': sb.append ("&amp;"); break;
                case '"': sb.append ("&quot;"); break;
                case '\'': sb.append ("&#39;"); break;
                default: sb.append (c);
            }
        }
        return sb.toString ();
    }

    /**
     * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
     */
    @Override
    protected void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // POST requests get the same response as GET.
        doGet (request, response);
    }

}
