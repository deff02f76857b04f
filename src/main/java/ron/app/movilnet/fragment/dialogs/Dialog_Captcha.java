/*
 * Shows a captcha dialog that either logs the user in or confirms an SMS send, chosen by the
 * "captchaType" argument. onCreateDialog builds the view and hides the login fields in SMS mode.
 * onActivityCreated fetches the first captcha image. onStart prefills stored credentials and wires
 * the buttons. Every captcha fetch goes through LoadCaptcha, which spins a loader on the shared
 * image view until HttpCaptchaLogin returns a bitmap. The SMS path reports to the optional
 * CaptchaAction callback, while the login path hands its result to MainActivity.
 */
package ron.app.movilnet.fragment.dialogs;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ron.app.movilnet.Http.HttpCaptchaLogin;
import ron.app.movilnet.Http.HttpLogin;
import ron.app.movilnet.Http.HttpSendSMS;
import ron.app.movilnet.MainActivity;
import ron.app.movilnet.R;
import ron.app.movilnet.Utils.G;
import ron.app.movilnet.Utils.MySQLiteHelper;
import ron.app.movilnet.model.User;

public class Dialog_Captcha extends DialogFragment {
    /**
     * Passed unchanged to HttpCaptchaLogin and compared with "captchalogin" to pick the mode.
     */
    private String captchaType = "";
    /**
     * Holds true only when captchaType equals "captchalogin"; it is set in onCreateDialog before
     * any listener reads it.
     */
    private boolean captchaLogin = true;
    /**
     * Query string for the SMS request; the typed code is appended to it as "&codigoSeguridad=".
     */
    private String parasms = "";
    ImageView codeImage;
    /**
     * May stay null. Only SuccessAction is invoked here, after a successful SMS send.
     */
    public CaptchaAction captchaAction = null;

    public interface CaptchaAction {
        void SuccessAction();
        void errorAction();
    }

    public void SetCaptchaAction(CaptchaAction ca){
        this.captchaAction = ca;
    }
    /**
     * DialogFragment needs a public no-argument constructor so the framework can recreate it;
     * state arrives through getArguments instead.
     */
    public Dialog_Captcha() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must include "captchaType", because a null value would make the equals
        // call below throw.
        this.captchaType = getArguments().getString("captchaType");
        this.parasms = getArguments().getString("params");
        this.captchaLogin = captchaType.equals("captchalogin");
        Log.d(G.TAG, "captchaType " + captchaType);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_capcha, null);
        // Null listeners leave the buttons in place without handlers; onStart attaches the real
        // ones so that a failed check does not close the dialog.
        builder.setView(v)
                .setPositiveButton(R.string.common_Ok, null)
                .setNegativeButton(R.string.common_Cancel, null);
        this.codeImage = (ImageView) v.findViewById(R.id.dialog_capchaImage);

        AlertDialog dialog = builder.create();
        this.codeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadCaptcha();
            }
        });

        // Shows the spinning loader until the first captcha, requested in onActivityCreated,
        // arrives.
        StartAnimation();
        // SMS mode needs only the captcha code, so the number and password inputs are hidden.
        if (!captchaLogin) {
            v.findViewById(R.id.dialog_numero).setVisibility(View.GONE);
            v.findViewById(R.id.dialog_claveBuzon).setVisibility(View.GONE);
            dialog.setTitle(R.string.dialog_captcha_titleSMS);
        }else{
            dialog.setTitle(R.string.dialog_captcha_title);
        }


        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog d = (AlertDialog) getDialog();
        MySQLiteHelper db = new MySQLiteHelper(getContext());
        if (d != null) {
            final EditText code = (EditText) d.findViewById(R.id.dialog_capchaCode);
            final EditText number = (EditText) d.findViewById(R.id.dialog_numero);
            final EditText password = (EditText) d.findViewById(R.id.dialog_claveBuzon);
            // Prefills the login fields from the stored user when one exists; the helper is closed
            // either way.
            if (db.countUsers() > 0) {
                User u = db.getUser();
                number.setText(u.getNumber());
                password.setText(u.getPassword());
            }
            db.close();


            // The buttons exist only once the dialog is shown, which is why they are looked up
            // here rather than in onCreateDialog.
            Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
            Button cancelButton = d.getButton(AlertDialog.BUTTON_NEGATIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(G.TAG, "Ok Click");
                    boolean error = false;
                    String c = code.getText().toString();
                    String n = number.getText().toString();
                    String p = password.getText().toString();
                    // Each empty required field gets its own error marker, rather than stopping at
                    // the first problem.
                    if (c.trim().length() == 0) {
                        error = true;
                        code.setError(getActivity().getResources().getString(R.string.common_required));
                    }
                    if (p.trim().length() == 0 && captchaLogin) {
                        password.setError(getActivity().getResources().getString(R.string.common_required));
                        error = true;
                    }
                    if (n.trim().length() == 0 && captchaLogin) {
                        number.setError(getActivity().getResources().getString(R.string.common_required));
                        error = true;
                    } else if (!(n.startsWith("0416") || n.startsWith("0426")) || n.length() != 11) {
                        number.setError(getActivity().getResources().getString(R.string.dialog_number_error));
                        // the number field is only used (and shown) for login
                        if (captchaLogin) {
                            error = true;
                        }
                    } else {
                        Log.d(G.TAG, "Log In");
                    }
                    if (!error) {
                        Log.d(G.TAG, "Execute");
                        if(!captchaLogin){
                            // The request is sent with the stored parameters plus the typed code.
                            new HttpSendSMS(getActivity(), "smsSend", parasms+"&codigoSeguridad="+c, new HttpSendSMS.FinishAction() {
                                @Override
                                public void Finished(int status, String message, String dia, String mes) {
                                    if(status == G.Status.OK){
                                        Toast.makeText(getActivity(),getActivity().getString(R.string.sms_sentOk),Toast.LENGTH_LONG).show();
                                        getDialog().dismiss();
                                        if(captchaAction != null){
                                            captchaAction.SuccessAction();
                                        }
                                    }else {
                                        // The new captcha is requested first because LoadCaptcha
                                        // clears the error label. Setting the message afterwards
                                        // keeps it visible.
                                        LoadCaptcha();
                                        TextView error = (TextView) getDialog().findViewById(R.id.dialog_errorMessage);
                                        error.setText(message);
                                        error.setVisibility(View.VISIBLE);
                                    }
                                }
                            }).execute();
                        }else {
                            // The cast requires the host activity to be MainActivity.
                            final MainActivity ma = (MainActivity) getActivity();
                            // The execute arguments are the prefix "158" for 0416 (otherwise
                            // "199"), the digits after the first four, the code and the password.
                            // For "04261234567" this gives "199" and "1234567".
                            new HttpLogin(getActivity(), new HttpLogin.FinishAction() {
                                @Override
                                public void CloseDialog() {
                                    getDialog().dismiss();
                                }

                                @Override
                                public void LoadHTMLPage(String page, String user) {
                                    ma.LoginSuccess(user, page);
                                    ma.loadHTMLResult(page);
                                }

                                @Override
                                public void SetErrorMessage(String message) {
                                    // A login failure marks the code field and fetches a fresh
                                    // captcha for the retry.
                                    code.setError(message);
                                    LoadCaptcha();
                                }

                            }).execute((n.startsWith("0416") ? "158" : "199"), n.substring(4), c, p);
                        }
                    }
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(G.TAG, "Cancel Click");
                    getDialog().dismiss();
                }
            });

        }
        // Back presses and outside touches no longer close the dialog, so only the two buttons can
        // dismiss it.
        d.setCancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The dialog already exists here because onCreateDialog has run, so LoadCaptcha can find
        // and clear the error label.
        LoadCaptcha();
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Clears any visible error, starts the asynchronous captcha request, then starts the loader
     * animation. The callback later stops the animation and replaces the loader image.
     */
    private void LoadCaptcha(){
        final Dialog d = getDialog();
        if (d != null) {
            TextView error = (TextView) d.findViewById(R.id.dialog_errorMessage);
            if(error != null){
                error.setText("");
                error.setVisibility(View.GONE);
            }
        }
        HttpCaptchaLogin httpCaptcha = new HttpCaptchaLogin(getActivity(), new HttpCaptchaLogin.FinishAction() {
            @Override
            public void SetCaptcha(Bitmap bm, int success, String error) {
                Log.d(G.TAG, "SetCaptcha");
                codeImage.setAnimation(null);
                // The result is always scaled to 400×100 pixels, whatever the size of the source
                // bitmap.
                codeImage.setImageBitmap(Bitmap.createScaledBitmap(bm, 400, 100, true));
                // On failure the returned bitmap is still shown, and the error label displays the
                // reason.
                if (success != G.Status.OK) {
                    TextView errorMessage = (TextView) d.findViewById(R.id.dialog_errorMessage);
                    errorMessage.setVisibility(View.VISIBLE);
                    errorMessage.setText(error);
                }
            }
        }, this.captchaType);
        httpCaptcha.execute();
        StartAnimation();
    }

    /**
     * Spins the loader image around its centre at one turn per 500 ms, repeating indefinitely.
     * getResources throws IllegalStateException when the fragment is not attached, and that case
     * is only logged.
     */
    private void StartAnimation() {
        try {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ajaxloader);
            codeImage.setImageBitmap(bm);

            final RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setRepeatCount(Animation.INFINITE);
            anim.setDuration(500);
            codeImage.startAnimation(anim);
        } catch (IllegalStateException ies) {
            Log.d(G.TAG, ies.getMessage());

        }
    }
}
