package ron.app.movilnet.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Requests to the portal, sharing one session cookie among the Http classes. */
public class HttpFunctions {
    private static String cookie;

    public static synchronized void clearCookies() {
        cookie = null;
    }

    /** What the portal answered: its HTTP status (or G.Status.ERROR) and the body. */
    public static class Page {
        public int status = G.Status.ERROR;
        public byte[] body = new byte[0];

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** Gets the portal's page at path, or posts form to it when form is not null. */
    public static Page request(String path, String form) {
        Page page = new Page();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(G.URL + path).openConnection();
            synchronized (HttpFunctions.class) {
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
            }
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(form.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = c.getResponseCode();
            String set = c.getHeaderField("Set-Cookie");
            if (set != null) {
                synchronized (HttpFunctions.class) {
                    cookie = set.split(";")[0];
                }
            }
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
            page.body = body.toByteArray();
            page.status = status;
        } catch (IOException e) {
            page.body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        return page;
    }
}
