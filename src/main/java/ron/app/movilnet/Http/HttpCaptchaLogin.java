package ron.app.movilnet.Http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import ron.app.movilnet.Utils.G;
import ron.app.movilnet.Utils.HttpFunctions;

/** Fetches a fresh captcha image of the given type ("captchalogin" or "captchasms") from the portal. */
public class HttpCaptchaLogin extends AsyncTask<Void, Void, Bitmap> {
    public interface FinishAction {
        void SetCaptcha(Bitmap bm, int success, String error);
    }

    private final FinishAction finishAction;
    private final String captchaType;
    private HttpFunctions.Page page;

    public HttpCaptchaLogin(Context context, FinishAction finishAction, String captchaType) {
        this.finishAction = finishAction;
        this.captchaType = captchaType;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        page = HttpFunctions.request(captchaType, null);
        return page.status == G.Status.OK ? BitmapFactory.decodeByteArray(page.body, 0, page.body.length) : null;
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
        if (bm != null) {
            finishAction.SetCaptcha(bm, G.Status.OK, null);
        } else {
            // The caller scales the bitmap whatever the status: an empty one stands in.
            finishAction.SetCaptcha(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888),
                    page.status == G.Status.OK ? G.Status.ERROR : page.status, page.text());
        }
    }
}
