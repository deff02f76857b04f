package ron.app.movilnet.Utils;

import java.net.HttpURLConnection;

public class G {
    public static final String TAG = "movilnet";

    /** The portal's base address: its stand-in (stubs/) on this machine's loopback. */
    public static String URL = "http://127.0.0.1:8080/";

    /** A request's status: the portal's HTTP status, or ERROR when it could not be reached. */
    public static class Status {
        public static final int OK = HttpURLConnection.HTTP_OK;
        public static final int ERROR = -1;
    }
}
