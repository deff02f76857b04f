/*
 * Builds the home menu as a two-column table of tappable icons. Which icons appear depends on
 * whether the local SQLite helper reports any stored user. With a user, one icon shows the stored
 * number and runs HttpLogin with the stored credentials, passing the result to MainActivity; a
 * logout icon purges the helper. Without a user, an add-account icon opens the captcha dialog
 * instead, and SMS and feedback icons are added in both cases. Each option fills the current row
 * until it holds two, the row is then committed, and a final lone option spans both columns.
 */
package ron.app.movilnet.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import ron.app.movilnet.Http.HttpLogin;
import ron.app.movilnet.MainActivity;
import ron.app.movilnet.R;
import ron.app.movilnet.Utils.Common;
import ron.app.movilnet.Utils.G;
import ron.app.movilnet.Utils.MySQLiteHelper;
import ron.app.movilnet.fragment.dialogs.Dialog_Captcha;
import ron.app.movilnet.model.User;

public class MainMenu extends Fragment {



    /**
     * Bundle keys under which newInstance stores the two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Null-checked by onButtonPressed before use and reset to null in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public MainMenu() {
        // Required empty public constructor
    }

    /**
     * The strings go into the arguments Bundle, so they are available again when the system
     * re-creates the fragment and onCreate reads them.
     */
    public static MainMenu newInstance(String param1, String param2) {
        MainMenu fragment = new MainMenu();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, for example when only the public constructor was used, both params
        // stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View rootView = inflater.inflate(R.layout.fragment_main_menu, container, false);
        final TableLayout _table = (TableLayout) rootView.findViewById(R.id.mainTable);

        MySQLiteHelper db= new MySQLiteHelper(rootView.getContext());

        // Clears the layout so the table holds only the rows built below.
        _table.removeAllViews();
        TableRow _row = new TableRow(getActivity());
        _row.setGravity(Gravity.CENTER_HORIZONTAL);

        // Number of options in the current row; when it reaches 2 the row is added to the table
        // and the count resets to 0.
        int optionscounter = 0;
        // Inflating with _row as parent but not attaching gives the option TableRow.LayoutParams,
        // which the span step at the end casts to.
        View option =
                inflater.inflate(R.layout.partial_icono_ption, _row, false);
        boolean logged = false;
        // A user count above zero sets logged, which later decides whether the logout option is
        // added.
        if(db.countUsers() > 0)
        {
            // The helper is closed on each path once the stored user is known.
            final User _user = db.getUser(); db.close();
            logged = true;

            ((ImageView)option.findViewById(R.id.option_image)).setImageResource(R.drawable.selector_invoice);
            ((TextView)option.findViewById(R.id.option_text_main)).setText(R.string.main_check_saldo);
            ((TextView)option.findViewById(R.id.option_text_optional)).setText(_user.getNumber());

            // Captured once so the HttpLogin callbacks can reach the activity.
            final MainActivity ma = (MainActivity)getActivity();

            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String n = _user.getNumber();
                    // The number picks the first argument: one starting with "0416" sends "158",
                    // any other sends "199". Its first four characters are then dropped, so
                    // "04161234567" yields "158" and "1234567".
                    new HttpLogin(getActivity(), new HttpLogin.FinishAction() {
                        @Override
                        public void CloseDialog() {

                        }

                        @Override
                        public void LoadHTMLPage(String page, String user) {
                            // The activity is told of the login first, then the same page is
                            // loaded into it.
                            ma.LoginSuccess(user, page);
                            ma.loadHTMLResult(page);
                        }


                        @Override
                        public void SetErrorMessage(String message) {
                            Log.d(G.TAG, "SetErrorMessage " +  message);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ma);
                            // The message is parsed as HTML, so markup in it is rendered rather
                            // than shown literally.
                            builder.setMessage(Html.fromHtml(message))
                                    .setTitle(R.string.common_error);

                            builder.setPositiveButton(R.string.common_Ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                }
                            });
                            AlertDialog dialog = builder.create();

                            // The dialog is shown only while the activity is not finishing,
                            // because a window cannot be added for an activity that is going away.
                            if(ma != null && !ma.isFinishing()){
                                dialog.show();
                            }
                        }

                    }).execute(
                            (n.startsWith("0416") ? "158" : "199"),
                            (n.substring(4)),
                            "-",
                            _user.getPassword());
                }
            });

            _row.addView(option);

            // Starting from 0 the count becomes 1 here, so the row stays open for the next option.
            if(++optionscounter % 2 == 0)
            {
                _table.addView(_row);
                _row = new TableRow(getActivity());
                _row.setGravity(Gravity.CENTER_HORIZONTAL);
                optionscounter = 0;
            }

        }
        else
        {
            // The helper is closed here as well, since the other branch closes it only after
            // reading the user.
            db.close();
            option =
                    inflater.inflate(R.layout.partial_icono_ption, _row, false);
            ((ImageView)option.findViewById(R.id.option_image)).setImageResource(R.drawable.add);
            ((TextView)option.findViewById(R.id.option_text_main)).setText(R.string.main_add_account);
            option.findViewById(R.id.option_text_optional).setVisibility(View.GONE);
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFragment dialogn = new Dialog_Captcha();
                    Bundle args = new Bundle();
                    // The captcha dialog receives captchaType set to "captchalogin" in its
                    // arguments.
                    args.putString("captchaType", "captchalogin");
                    dialogn.setArguments(args);

                    dialogn.show(getActivity().getSupportFragmentManager(), "Dialog_Captcha");


                }
            });
            _row.addView(option);

            if(++optionscounter % 2 == 0)
            {
                _table.addView(_row);
                _row = new TableRow(getActivity());
                _row.setGravity(Gravity.CENTER_HORIZONTAL);
                optionscounter = 0;
            }
        }

        // SMS is always the second option, so it fills and commits the first row in both states.
        option =
                inflater.inflate(R.layout.partial_icono_ption, _row, false);
        ((ImageView)option.findViewById(R.id.option_image)).setImageResource(R.drawable.selector_sms);
        ((TextView)option.findViewById(R.id.option_text_main)).setText(R.string.main_send_sms);
        option.findViewById(R.id.option_text_optional).setVisibility(View.GONE);
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).Sms(null);
            }
        });
        _row.addView(option);

        if(++optionscounter % 2 == 0)
        {
            _table.addView(_row);
            _row = new TableRow(getActivity());
            _row.setGravity(Gravity.CENTER_HORIZONTAL);
            optionscounter = 0;
        }

        // Logout appears only with a stored user, as the third option.
        if(logged)
        {
            option =
                    inflater.inflate(R.layout.partial_icono_ption, _row, false);
            ((ImageView)option.findViewById(R.id.option_image)).setImageResource(R.drawable.cerrarsesion);
            ((TextView)option.findViewById(R.id.option_text_main)).setText(R.string.main_logOut);
            option.findViewById(R.id.option_text_optional).setVisibility(View.GONE);

            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MySQLiteHelper db= new MySQLiteHelper(getContext());
                    // The purge and close both finish before the activity's LoadMainMenu is
                    // called.
                    db.Purge();
                    db.close();
                    ((MainActivity)getActivity()).LoadMainMenu();
                }
            });

            _row.addView(option);

            // After logout the count is 1, so the row stays open for feedback.
            if(++optionscounter != 0 && optionscounter % 2 == 0)
            {
                _table.addView(_row);
                _row = new TableRow(getActivity());
                _row.setGravity(Gravity.CENTER_HORIZONTAL);
                optionscounter = 0;
            }
        }


        // Feedback is the last option: logged in it is fourth and closes the second row, logged
        // out it is third and left alone.
        option =
                inflater.inflate(R.layout.partial_icono_ption, _row, false);
        ((ImageView)option.findViewById(R.id.option_image)).setImageResource(R.drawable.feedback);
        ((TextView)option.findViewById(R.id.option_text_main)).setText(R.string.main_send_comment);
        option.findViewById(R.id.option_text_optional).setVisibility(View.GONE);
        option.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty strings open the form with blank fields.
                OpenFeedbackDialog("", "", "");
            }
        });
        _row.addView(option);

        if(++optionscounter != 0 && optionscounter % 2 == 0)
        {
            _table.addView(_row);
            _row = new TableRow(getActivity());
            _row.setGravity(Gravity.CENTER_HORIZONTAL);
            optionscounter = 0;
        }

        // A lone option in the last row spans both columns
        if(optionscounter != 0)
        {
            // Logged out, row one holds add account and SMS, and feedback is left alone with the
            // counter at 1; spanning 2 makes its cell take the width of both columns.
            TableRow.LayoutParams params = (TableRow.LayoutParams) option.getLayoutParams();
            params.span = 2;
            option.setLayoutParams(params);
            _table.addView(_row);

            _row = new TableRow(getActivity());
            _row.setGravity(Gravity.CENTER_HORIZONTAL);
        }


        return rootView;
    }

    /**
     * Forwards the Uri to the listener; with no listener set the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback for interaction events coming from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * Shows the feedback form prefilled with the given values, so a failed check can reopen it
     * with the user's input.
     */
    private void OpenFeedbackDialog(String name, String emailValue, String commentValue)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        View d = getActivity().getLayoutInflater().inflate(R.layout.feedback_dialog, null);


        final EditText nombre = (EditText)d.findViewById(R.id.feedback_nombre);
        final EditText email = (EditText)d.findViewById(R.id.feedback_email);
        final EditText comentario = (EditText)d.findViewById(R.id.feedback_comentario);

        nombre.setText(name);
        email.setText(emailValue);
        comentario.setText(commentValue);

        builder.setView(d);
        builder.setTitle(R.string.dialog_feedback_please_write);
        builder.setPositiveButton(R.string.common_enviar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            // Messages are appended so every failed check appears in a single toast.
            String error = "";
            String emailt = email.getText().toString();
            // A trimmed name under 3 characters fails (for example "Al"), as does a trimmed
            // comment under 5 characters.
            if(nombre.getText().toString().trim().length() < 3)
                error += getResources().getString(R.string.message_error_name) + "\n";

            if(comentario.getText().toString().trim().length() < 5)
                error += getResources().getString(R.string.message_error_message) + "\n";

            // The email format is checked only when its trimmed length exceeds 4, so a blank or
            // very short email passes without a check.
            if(emailt.trim().length() > 4 && !new Common().isEmailValid(email.getText().toString()))
                error += getResources().getString(R.string.message_error_email);

            if(error.trim().length() == 0)
            {
                String _version = "";
                // If the package lookup throws, the version stays empty and the message is still
                // composed.
                try {
                    PackageInfo packageInfo =
                            getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    _version = packageInfo.versionName;
                }
                catch (Exception ex) {}

                // The chooser lets the user pick the sending app; the body holds the comment, then
                // the device name with the version in brackets.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example "});
                intent.putExtra(Intent.EXTRA_SUBJECT, "[Movilnet en Linea] Comentario " + nombre.getText().toString());
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>" + comentario.getText().toString() + "</p><p>" + Common.GetDeviceName() + " [" + _version + "]" + "</p>"));

                startActivity(Intent.createChooser(intent, "Send Email"));

            }
            else
            {
                // Pressing the button has already dismissed the dialog, so it is reopened with the
                // entered text for the user to correct.
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                MainMenu.this.OpenFeedbackDialog(nombre.getText().toString(),emailt ,comentario.getText().toString() );
            }
            }
        });
        // Cancel only dismisses the dialog; the entered text is discarded.
        builder.setNegativeButton(R.string.common_cancelar, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }
}
