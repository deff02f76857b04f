/*
 * Runs the screen for sending an SMS to 0416 or 0426 numbers, with contact suggestions in the
 * number field. Each onStart asks the server for the SMS summary. On OK it shows the summary text,
 * keeps the daily and monthly quota strings in dia and mes, and starts the contact permission and
 * loading path, which ends with LoadContacts attaching a new adapter to mTxtPhoneNo. On failure it
 * clears cookies and logs in again with the stored user, or else opens a login captcha. The send
 * button validates the number, builds the request parameters from it, the message and dia/mes, and
 * passes them to a captcha dialog.
 */
package ron.app.movilnet.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ron.app.movilnet.Http.HttpLogin;
import ron.app.movilnet.Http.HttpSendSMS;
import ron.app.movilnet.MainActivity;
import ron.app.movilnet.R;
import ron.app.movilnet.Utils.G;
import ron.app.movilnet.Utils.HttpFunctions;
import ron.app.movilnet.Utils.MySQLiteHelper;
import ron.app.movilnet.fragment.Custom.CustomProgressDialog;
import ron.app.movilnet.fragment.dialogs.Dialog_Captcha;
import ron.app.movilnet.model.SMSUser;
import ron.app.movilnet.model.User;

public class SmsFragment extends BaseFragment {

    /**
     * Set to this in the constructor and read inside the anonymous listeners to reach dia and mes.
     */
    final SmsFragment me;

    public SmsFragment(){
        me = this;
    }

    /**
     * onCreateView reads the flag back through getArguments(), so the fragment is meant to be
     * built here rather than with the bare constructor.
     */
    public static SmsFragment newInstance(boolean ron) {
        SmsFragment fragment = new SmsFragment();
        Bundle args = new Bundle();
        args.putBoolean("ron", ron);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loaded from the local database each time the view is created; the helper is closed right
     * after the read.
     */
    SMSUser _user;

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called, where the menu is cleared when ron is set.
        setHasOptionsMenu(true);
    }

    private SimpleAdapter mAdapter;
    /**
     * Rows keyed "Name", "Phone" and "Type". LoadContacts replaces this list on its background
     * thread and then builds a new adapter on it in onPostExecute.
     */
    private ArrayList<Map<String, String>> mPeopleList;
    private AutoCompleteTextView mTxtPhoneNo;

    /**
     * Request code matched again in onRequestPermissionsResult.
     */
    final int PERMISSION_REQUEST_CONTACT = 1;

    /**
     * When true, the options menu is cleared and LoadContacts lists every number instead of only
     * 0416 and 0426 ones.
     */
    boolean ron = false;
    private TextView resumeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MySQLiteHelper db = new MySQLiteHelper(getActivity());
        _user = db.getSMSUser();
        db.close();

        ron = getArguments().getBoolean("ron");
        final View rootView = inflater.inflate(R.layout.fragment_sms, container, false);

        // The adapter built below on this empty list is never set on the text view, so suggestions
        // appear only after LoadContacts attaches its own adapter.
        mPeopleList = new ArrayList<Map<String, String>>();

        Log.d(G.TAG, "total " + mPeopleList.size());

        mTxtPhoneNo = (AutoCompleteTextView) rootView.findViewById(R.id.mmWhoNo);
        final EditText sms = (EditText) rootView.findViewById(R.id.smsTexto);

        // Picking a suggestion replaces the typed text with the row's "Phone" value, already
        // normalised by LoadContacts, so "+58 416-1234567" arrives as "04161234567" and passes the
        // send check. Focus then moves to the message field.
        mTxtPhoneNo.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int index, long id) {
                Map<String, String> map = (Map<String, String>) adapterView
                        .getItemAtPosition(index);
                String number = map.get("Phone");
                mTxtPhoneNo.setText(number);
                sms.requestFocus();
            }
        });

        mAdapter = new SimpleAdapter(getActivity(), mPeopleList,
                R.layout.sms_contactview, new String[] { "Name", "Phone",
                "Type" }, new int[] { R.id.ccontName, R.id.ccontNo,
                R.id.ccontType });

        resumeText = (TextView) rootView.findViewById(R.id.sms_resumeText);
        final TextView smsLabel = (TextView) rootView.findViewById(R.id.smsTextViewRestante);

        TextWatcher mTextEditorWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter starts from 120, so 100 typed characters show "Restan: 20".
                smsLabel.setText("Restan: " + String.valueOf(120 - s.length()));
            }

            public void afterTextChanged(Editable s) {
            }

        };

        sms.addTextChangedListener(mTextEditorWatcher);

        Button sendBtn = (Button) rootView.findViewById(R.id.sms_button_send);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String number = mTxtPhoneNo.getText().toString().trim();
                String text = sms.getText().toString().trim();

                // Only 11-character numbers with prefix 0416 or 0426 pass. "04161234567" is
                // accepted, while "4161234567" (ten characters) or "04141234567" shows the error
                // toast instead.
                if((number.startsWith("0416") || number.startsWith("0426")) && number.length() == 11) {
                    Log.d(G.TAG, "number: " + number + ",text: " + text);
                    // the service expects the operator code instead of the area prefix
                    final String prefijo = number.substring(0, 4).equals("0416") ? "158" : "199";
                    // The seven digits after the prefix: "04261234567" gives prefijo "199" and n
                    // "1234567".
                    final String n = number.substring(4);

                    Log.d(G.TAG, "pre: " + prefijo + ", n: " + n);

                    // The send is handed to Dialog_Captcha as the "captchasms" type along with the
                    // parameter string, and this fragment learns the outcome only through
                    // captchaAction.
                    Dialog_Captcha dialogn = new Dialog_Captcha();
                    Bundle args = new Bundle();
                    args.putString("captchaType", "captchasms");
                    // The message text is encoded into the parameter string, so that '&', '=' or
                    // '+' in it stay part of the text. The daily and monthly quotas fall back to
                    // 50 and 500 while dia or mes still hold "-", which is the case when onStart's
                    // reply has not arrived or was not OK.
                    args.putString("params", "tipoMensaje=SMS&prefijoReceptor=" + prefijo + "&numeroReceptor=" +n + "&descripcionMensaje=" + Uri.encode(text)
                            + "&cantidadSmsDiaAux=" + (me.dia.equals("-") ? "50" : me.dia)
                            + "&cantidadSmsMesAux=" + (me.mes.equals("-") ? "500" : me.mes));
                    dialogn.setArguments(args);
                    // On success both fields are cleared. On error they keep their text, so the
                    // user can try again.
                    dialogn.captchaAction = new Dialog_Captcha.CaptchaAction() {
                        @Override
                        public void SuccessAction() {
                            sms.setText("");
                            mTxtPhoneNo.setText("");
                        }
                        @Override
                        public void errorAction() {
                        }
                    };
                    // Shown with the activity's support fragment manager, which exists while the
                    // button on this view can be tapped.
                    dialogn.show(getActivity().getSupportFragmentManager(), "Dialog_Captcha");

                    }else{
                    Toast.makeText(getActivity(), R.string.dialog_number_error, Toast.LENGTH_LONG).show();
                }
            }});

        // The variable is reused for the permission button, which is hidden. The contact
        // permission is asked through askForContactPermission after the summary reply instead.
        sendBtn = (Button) rootView.findViewById(R.id.sms_button_setpermision);
        sendBtn.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onStart(){
        super.onStart();
        Log.d(G.TAG, "onStart");

        // Captured for the callback, which runs later when the reply arrives.
        final MainActivity ma = (MainActivity)getActivity();

        // A new request goes out on every onStart, so returning to this screen refreshes the
        // summary and quotas and, on OK, loads the contacts again.
        HttpSendSMS httpsms = new HttpSendSMS(getActivity(), "sms", "", new HttpSendSMS.FinishAction() {
            @Override
            public void Finished(int Status, String message, String dia, String mes) {
                if(Status == G.Status.OK){

                    // Starts either the permission explanation or the contact load before the
                    // summary text is set; both happen inside this callback.
                    askForContactPermission();

                    resumeText.setText(message);
                    // The trimmed values go as they are into later send parameters. Until this
                    // runs they hold "-", and a send uses 50 and 500.
                    me.dia = dia.trim();
                    me.mes = mes.trim();
                }else{
                    // On failure the user sees the message and is sent to the main menu, and
                    // cookies are cleared before the session is rebuilt below.
                    Toast.makeText(ma, message, Toast.LENGTH_LONG).show();
                    ma.LoadMainMenu();

                    HttpFunctions.clearCookies();
                    MySQLiteHelper db = new MySQLiteHelper(ma);
                    // With a stored user, the login repeats the send path's split: "04161234567"
                    // becomes "158" and "1234567". Any number not starting with 0416 gets "199".
                    if (db != null && db.countUsers() > 0){
                        User _u = db.getUser();
                        final String n = _u.getNumber();
                        // log in again with the stored user
                        HttpLogin httplogin = new HttpLogin(getActivity(), new HttpLogin.FinishAction() {
                            @Override
                            public void CloseDialog() {
                            }

                            @Override
                            public void LoadHTMLPage(String html, final String username) {
                                Log.d(G.TAG, "ma==null? " + (ma == null));

                                // A reply of exactly "sms" reopens this SMS screen through
                                // ma.Sms(null); any other HTML is shown as a result page.
                                if(html.equals("sms")) {
                                    ma.LoginSuccess(username, html);
                                    ma.Sms(null);
                                }else{
                                    ma.LoginSuccess(username, html);
                                    ma.loadHTMLResult(html);
                                }
                            }

                            @Override
                            public void SetErrorMessage(String message) {
                                Log.d(G.TAG, "SetErrorMessage " + message);
                                // The error text is rendered as HTML, and the OK button only
                                // closes the dialog.
                                AlertDialog.Builder builder = new AlertDialog.Builder(ma);
                                builder.setMessage(Html.fromHtml(message))
                                        .setTitle(R.string.common_error);
                                builder.setPositiveButton(R.string.common_Ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                        httplogin.execute(n.startsWith("0416") ? "158" : "199", n.substring(4), "-", _u.getPassword() , "sms");
                    }else if (ma != null && !ma.isFinishing()){
                        DialogFragment dialogn;
                        try {
                            dialogn = new Dialog_Captcha();
                            Bundle args = new Bundle();
                            args.putString("captchaType", "captchalogin");
                            dialogn.setArguments(args);
                            dialogn.show(ma.getSupportFragmentManager(), "Dialog_Captcha");
                        } catch (Exception e) {
                            Log.d(G.TAG, e.getMessage());
                        }
                    }
                    // Closed on both branches after the user count and read.
                    db.close();
                }
            }
        });
        httpsms.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(G.TAG, "[SmsFragment] onCreateOptionsMenu()");
        // Without ron the menu is left as the activity built it, and nothing is added here.
        if(ron) menu.clear();
    }

    private String[] prefijos;

    {
        prefijos = new String[]{"0416", "0426", "0414", "0424", "0412"};
    }

    /**
     * Returns true only for an exact match of one of the five prefixes: "0414" gives true, "04141"
     * gives false.
     */
    private boolean validateNumber(String pre){
        boolean r = false;
        for (String p: prefijos){
            if(pre.equals(p)){
                r = true;
                break;
            }
        }
        return r;
    }


    /**
     * "-" means no quota has been received yet; the send parameters fall back to defaults while it
     * stays.
     */
    String dia = "-";
    String mes = "-";

    /**
     * Each replace acts on every occurrence of its placeholder in the string resource before the
     * text is shown.
     */
    private void SetResumeScreen(int credit, int counter, int total){
        String labelPlain = getActivity().getString(R.string.sms_resumeText);

        labelPlain = labelPlain.replace("$credit", String.valueOf(credit));
        labelPlain = labelPlain.replace("$counter", String.valueOf(counter));
        labelPlain = labelPlain.replace("$sent", String.valueOf(total));

        resumeText.setText(labelPlain);
    }

    /**
     * On API 23 and above without READ_CONTACTS, an explanation dialog comes first. Dismissing it,
     * by OK or otherwise, fires the system request, whose answer arrives in
     * onRequestPermissionsResult. Below API 23, or when already granted, contacts load at once.
     */
    public void askForContactPermission(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_requesttitle);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setMessage(R.string.dialog_requestexplanation);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                                PERMISSION_REQUEST_CONTACT);
                    }
                });
                builder.show();
            }else{
                new LoadContacts().execute("");
            }
        }else{
            new LoadContacts().execute("");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the contact request code is handled. A denial is just logged, and the number field
        // stays without suggestions.
        switch (requestCode) {
            case PERMISSION_REQUEST_CONTACT: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(G.TAG, "Con permiso");
                    new LoadContacts().execute("");
                } else {
                    Log.d(G.TAG, "Sin permiso");
                }
                return;
            }
        }
    }

    /**
     * The constructor runs on the calling thread and shows the progress dialog. It reads
     * getActivity() in a field initializer, so it must be created while the fragment is attached,
     * which holds for the three calls above. doInBackground then fills a new list, and
     * onPostExecute attaches it.
     */
    protected class LoadContacts extends AsyncTask<String, Integer, String> {

        CustomProgressDialog progressDialog;
        // Taken here, as the fragment may have left its activity by the time doInBackground runs.
        final ContentResolver resolver = getActivity().getContentResolver();

        public LoadContacts() {
            InitDialog();
        }

        protected void InitDialog() {
            progressDialog = new CustomProgressDialog(getActivity());
            progressDialog.setMessage("Cargando...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Not cancelable, so the dialog stays until onPostExecute dismisses it. The cancel
            // listener has nothing to do.
            progressDialog.setCancelable(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            progressDialog.show();
            // Starts at 5 so the bar shows movement before the first contact is read.
            progressDialog.setProgress(5);
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d(G.TAG, "LoadContacts");
            // A fresh list is filled so that loading again, for example after a second permission
            // grant, does not add every contact twice, nor change the list of the shown adapter.
            mPeopleList = new ArrayList<Map<String, String>>();
            Cursor people = resolver.query(
                    ContactsContract.Contacts.CONTENT_URI, null, null, null,
                    null);
            // tot is the divisor for progress. With zero contacts the loop never runs, so no
            // division by zero occurs.
            int tot = people.getCount();
            int counter = 0;

            while (people.moveToNext()) {
                counter++;
                String contactName = people.getString(people
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String contactId = people.getString(people.getColumnIndex(ContactsContract.Contacts._ID));
                String hasPhone = people
                        .getString(people
                                .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                // Phone rows are queried only for contacts whose flag is above zero, which saves a
                // query per contact without numbers.
                if ((Integer.parseInt(hasPhone) > 0)) {
                    // the contact has numbers, so query them
                    Cursor phones = resolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                    + " = " + contactId, null, null);
                    while (phones.moveToNext()) {

                        // Spaces and dashes are removed, and every "+58" becomes "0", so
                        // international entries match the 0416/0426 checks below.
                        String phoneNumber = phones
                                .getString(phones
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ","").replace("-", "").replace("+58", "0");
                        // unless ron is set, only 0416/0426 numbers are listed
                        if(ron || (phoneNumber.startsWith("0416") || phoneNumber.startsWith("0426") || phoneNumber.startsWith("416") || phoneNumber.startsWith("426"))) {
                            // a number saved without its leading zero gets it, as sending expects
                            if (phoneNumber.startsWith("416") || phoneNumber.startsWith("426"))
                                phoneNumber = "0" + phoneNumber;
                            String numberType = phones.getString(phones
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            if (numberType != null) {
                                Map<String, String> NamePhoneType = new HashMap<String, String>();
                                NamePhoneType.put("Name", contactName);
                                NamePhoneType.put("Phone", phoneNumber);
                                // The stored type string is mapped to a label: "3" Work, "1" Home,
                                // "2" Mobile, and every other value Other. Rows whose type is null
                                // are skipped and never reach the list.
                                if (numberType.equals("3"))
                                    NamePhoneType.put("Type", "Work");
                                else {
                                    if (numberType.equals("1"))
                                        NamePhoneType.put("Type", "Home");
                                    else if (numberType.equals("2"))
                                        NamePhoneType.put("Type", "Mobile");
                                    else
                                        NamePhoneType.put("Type", "Other");
                                }
                                mPeopleList.add(NamePhoneType);
                            }

                        }
                    }
                    phones.close();
                }
                // Integer percentage of contacts read: the 3rd of 8 contacts gives 300 / 8 = 37.
                publishProgress(counter * 100 / tot);
            }
            people.close();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread, where the dialog may be touched.
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {

            Log.d(G.TAG, "mPeopleList: " + mPeopleList.size());
            // The screen was left while loading: its views, and the dialog's window, went with it.
            if (getActivity() == null) return;

            // Built on the list this task just filled, replacing the adapter from onCreateView.
            mAdapter = new SimpleAdapter(getContext(), mPeopleList,
                    R.layout.sms_contactview, new String[]{"Name", "Phone",
                    "Type"}, new int[]{R.id.ccontName, R.id.ccontNo,
                    R.id.ccontType});

            mTxtPhoneNo.setAdapter(mAdapter);

            // Dismissed only after the adapter is set, so the bar covers the whole load.
            progressDialog.dismiss();
        }
    }
}
