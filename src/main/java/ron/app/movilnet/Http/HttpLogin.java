package ron.app.movilnet.Http;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import ron.app.movilnet.Utils.G;
import ron.app.movilnet.Utils.HttpFunctions;
import ron.app.movilnet.Utils.MySQLiteHelper;
import ron.app.movilnet.model.User;

/**
 * Logs in to the portal: execute(operator code "158" or "199", the 7 remaining digits, captcha code
 * or "-", password [, page to report instead of the portal's, such as "sms"]). On success the user
 * is stored.
 */
public class HttpLogin extends AsyncTask<String, Void, HttpFunctions.Page> {
    public interface FinishAction {
        void CloseDialog();

        void LoadHTMLPage(String page, String user);

        void SetErrorMessage(String message);
    }

    private final Context context;
    private final FinishAction finishAction;
    private String[] login;

    public HttpLogin(Context context, FinishAction finishAction) {
        this.context = context;
        this.finishAction = finishAction;
    }

    @Override
    protected HttpFunctions.Page doInBackground(String... params) {
        login = params;
        return HttpFunctions.request("login", new Uri.Builder()
                .appendQueryParameter("codigo", params[0])
                .appendQueryParameter("numero", params[1])
                .appendQueryParameter("captcha", params[2])
                .appendQueryParameter("clave", params[3])
                .build().getEncodedQuery());
    }

    @Override
    protected void onPostExecute(HttpFunctions.Page page) {
        if (page.status != G.Status.OK) {
            finishAction.SetErrorMessage(page.text());
            return;
        }
        finishAction.CloseDialog();
        User user = new User((login[0].equals("158") ? "0416" : "0426") + login[1], login[3]);
        MySQLiteHelper db = new MySQLiteHelper(context);
        db.saveUser(user);
        db.close();
        finishAction.LoadHTMLPage(login.length > 4 ? login[4] : page.text(), user.getNumber());
    }
}
