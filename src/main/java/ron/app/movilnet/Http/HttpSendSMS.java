package ron.app.movilnet.Http;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ron.app.movilnet.Utils.G;
import ron.app.movilnet.Utils.HttpFunctions;

/**
 * "sms" reads the portal's SMS page (summary, what is left of the day's and month's quota);
 * "smsSend" posts the SMS form in params.
 */
public class HttpSendSMS extends AsyncTask<Void, Void, HttpFunctions.Page> {
    public interface FinishAction {
        void Finished(int status, String message, String dia, String mes);
    }

    private final String action;
    private final String params;
    private final FinishAction finishAction;

    public HttpSendSMS(Context context, String action, String params, FinishAction finishAction) {
        this.action = action;
        this.params = params;
        this.finishAction = finishAction;
    }

    @Override
    protected HttpFunctions.Page doInBackground(Void... v) {
        return HttpFunctions.request(action, action.equals("sms") ? null : params);
    }

    @Override
    protected void onPostExecute(HttpFunctions.Page page) {
        String text = page.text();
        String message = page.status == G.Status.OK && action.equals("sms")
                ? Html.fromHtml(find(text, "<p id=\"resumen\">(.*?)</p>")).toString() : text;
        finishAction.Finished(page.status, message, find(text, "name=\"cantidadSmsDiaAux\" value=\"(\\d+)\""),
                find(text, "name=\"cantidadSmsMesAux\" value=\"(\\d+)\""));
    }

    private static String find(String page, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(page);
        return m.find() ? m.group(1) : "-";
    }
}
