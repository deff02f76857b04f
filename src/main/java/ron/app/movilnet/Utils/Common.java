package ron.app.movilnet.Utils;

import android.os.Build;
import android.util.Patterns;

public class Common {
    public boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String GetDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
