package ron.app.movilnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ron.app.movilnet.Utils.Common;
import ron.app.movilnet.Utils.G;
import ron.app.movilnet.Utils.HttpFunctions;
import ron.app.movilnet.Utils.MySQLiteHelper;
import ron.app.movilnet.model.User;
import ron.app.movilnet.fragment.MainMenu;
import stubs.PortalStub;

/** The app's jobs from MainActivity's start, against the portal stand-in started in-process. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String NUMBER = "04161234567";
    private PortalStub portal;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startPortal() throws Exception {
        portal = new PortalStub(0, Path.of("stubs/lines.txt"));
        G.URL = "http://127.0.0.1:" + portal.port() + "/";
        HttpFunctions.clearCookies();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private void start(boolean storedUser) {
        if (storedUser) {
            new MySQLiteHelper(RuntimeEnvironment.getApplication()).saveUser(new User(NUMBER, "clave123"));
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's requests to the portal run until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private TableRow row(int index) {
        return (TableRow) ((TableLayout) activity.findViewById(R.id.mainTable)).getChildAt(index);
    }

    private String tileText(int row, int column, int id) {
        return ((TextView) row(row).getChildAt(column).findViewById(id)).getText().toString();
    }

    private void tap(int row, int column) {
        row(row).getChildAt(column).performClick();
        idle();
    }

    private Dialog captchaDialog() throws InterruptedException {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog_Captcha");
        Dialog d = f.getDialog();
        ImageView image = d.findViewById(R.id.dialog_capchaImage);
        await(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 400);
        return d;
    }

    private static void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private static void ok(Dialog d) {
        ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private String shownPage() {
        WebView page = activity.findViewById(R.id.htmlResult);
        return page.getVisibility() == View.VISIBLE ? shadowOf(page).getLastLoadDataWithBaseURL().data : null;
    }

    @Test
    public void homeMenuTilesTwoARowByStoredUser() {
        start(false);
        assertEquals(activity.getString(R.string.main_add_account), tileText(0, 0, R.id.option_text_main));
        assertEquals(activity.getString(R.string.main_send_sms), tileText(0, 1, R.id.option_text_main));
        assertEquals(1, row(1).getChildCount());
        assertEquals(activity.getString(R.string.main_send_comment), tileText(1, 0, R.id.option_text_main));
        assertEquals(2, ((TableRow.LayoutParams) row(1).getChildAt(0).getLayoutParams()).span);

        start(true);
        assertEquals(activity.getString(R.string.main_check_saldo), tileText(0, 0, R.id.option_text_main));
        assertEquals(NUMBER, tileText(0, 0, R.id.option_text_optional));
        assertEquals(activity.getString(R.string.main_logOut), tileText(1, 0, R.id.option_text_main));
        assertEquals(activity.getString(R.string.main_send_comment), tileText(1, 1, R.id.option_text_main));
    }

    @Test
    public void logOutWipesUserAndRebuildsMenu() {
        start(true);
        tap(1, 0);
        assertEquals(0, new MySQLiteHelper(activity).countUsers());
        assertEquals(activity.getString(R.string.main_add_account), tileText(0, 0, R.id.option_text_main));
    }

    @Test
    public void sendCommentChecksFormThenStartsMailChooser() {
        start(false);
        tap(1, 0);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.feedback_nombre)).setText("Al");
        ((EditText) form.findViewById(R.id.feedback_email)).setText("no-es-correo");
        ((EditText) form.findViewById(R.id.feedback_comentario)).setText("Muy buena");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(activity.getString(R.string.message_error_name) + "\n" + activity.getString(R.string.message_error_email),
                ShadowToast.getTextOfLatestToast());
        AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
        assertNotEquals(form, reopened);
        assertEquals("no-es-correo", ((EditText) reopened.findViewById(R.id.feedback_email)).getText().toString());

        ((EditText) reopened.findViewById(R.id.feedback_nombre)).setText("Alba");
        ((EditText) reopened.findViewById(R.id.feedback_email)).setText("alba@correo.com");
        reopened.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[Movilnet en Linea] Comentario Alba", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith("Muy buena") && text.contains(Common.GetDeviceName() + " [1.0]"));
    }

    @Test
    public void addAccountLogsInWithCaptchaAndShowsBalance() throws Exception {
        start(false);
        tap(0, 0);
        Dialog d = captchaDialog();
        ok(d);
        assertEquals(activity.getString(R.string.common_required), ((EditText) d.findViewById(R.id.dialog_capchaCode)).getError());
        assertEquals(activity.getString(R.string.common_required), ((EditText) d.findViewById(R.id.dialog_claveBuzon)).getError());

        type(d, R.id.dialog_numero, "0414123456");
        type(d, R.id.dialog_claveBuzon, "clave123");
        type(d, R.id.dialog_capchaCode, portal.lastCaptcha());
        ok(d);
        assertEquals(activity.getString(R.string.dialog_number_error), ((EditText) d.findViewById(R.id.dialog_numero)).getError());

        String first = portal.lastCaptcha();
        d.findViewById(R.id.dialog_capchaImage).performClick();
        captchaDialog();
        assertNotEquals(first, portal.lastCaptcha());
        first = portal.lastCaptcha();
        type(d, R.id.dialog_numero, NUMBER);
        type(d, R.id.dialog_capchaCode, "-----");
        ok(d);
        EditText code = d.findViewById(R.id.dialog_capchaCode);
        await(() -> "Código de seguridad incorrecto".equals(String.valueOf(code.getError())));
        captchaDialog();
        assertNotEquals(first, portal.lastCaptcha());

        type(d, R.id.dialog_capchaCode, portal.lastCaptcha());
        ok(d);
        await(() -> shownPage() != null);
        assertTrue(shownPage().contains("Bs. 125,50"));
        assertTrue(!d.isShowing());
        assertEquals("clave123", new MySQLiteHelper(activity).getUser().getPassword());
        assertEquals(NUMBER, activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void checkBalanceLogsInWithStoredUser() throws Exception {
        start(true);
        tap(0, 0);
        await(() -> shownPage() != null);
        assertTrue(shownPage().contains("Bs. 125,50"));

        new MySQLiteHelper(activity).saveUser(new User(NUMBER, "otra"));
        start(false);
        tap(0, 0);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("clave incorrectos"));
    }

    private TextView smsSummary() {
        return activity.findViewById(R.id.sms_resumeText);
    }

    @Test
    public void sendSmsWithCaptchaLowersQuota() throws Exception {
        start(true);
        tap(0, 0);
        await(() -> shownPage() != null);
        activity.onBackPressed();
        idle();
        tap(0, 1);
        await(() -> smsSummary().getText().toString().contains("quedan 10 mensajes hoy"));
        Dialog explanation = ShadowDialog.getLatestDialog();
        explanation.dismiss();
        idle();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        EditText text = activity.findViewById(R.id.smsTexto);
        AutoCompleteTextView number = activity.findViewById(R.id.mmWhoNo);
        text.setText("Hola & nos vemos a las 3+1");
        assertEquals("Restan: 94", ((TextView) activity.findViewById(R.id.smsTextViewRestante)).getText().toString());
        number.setText("0416123456");
        activity.findViewById(R.id.sms_button_send).performClick();
        assertEquals(activity.getString(R.string.dialog_number_error), ShadowToast.getTextOfLatestToast());

        number.setText("04265550000");
        activity.findViewById(R.id.sms_button_send).performClick();
        idle();
        Dialog d = captchaDialog();
        type(d, R.id.dialog_capchaCode, "-----");
        ok(d);
        TextView error = d.findViewById(R.id.dialog_errorMessage);
        await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Código de seguridad incorrecto", error.getText().toString());

        captchaDialog();
        type(d, R.id.dialog_capchaCode, portal.lastCaptcha());
        ok(d);
        await(() -> !d.isShowing());
        assertEquals(activity.getString(R.string.sms_sentOk), ShadowToast.getTextOfLatestToast());
        assertEquals("", number.getText().toString());
        assertEquals("", text.getText().toString());
        assertEquals(9, portal.smsLeftToday(NUMBER));
        assertEquals(List.of("1995550000: Hola & nos vemos a las 3+1"), portal.sent(NUMBER));
    }

    @Test
    public void smsPageWithoutSessionLogsInAgain() throws Exception {
        start(true);
        tap(0, 1);
        await(() -> smsSummary() != null && smsSummary().getText().toString().contains("quedan 10"));
        assertEquals("Su sesión no está iniciada", ShadowToast.getTextOfLatestToast());

        new MySQLiteHelper(activity).Purge();
        HttpFunctions.clearCookies();
        start(false);
        tap(0, 1);
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("Dialog_Captcha") != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainMenu);
    }

    /**
     * The phone's contacts: Ana has a 0416 and a +58 426 number, Beto a landline. Contacts are read
     * only while the gate's permit is free; phoneQueries counts the reads of numbers.
     */
    public static class Contacts extends ContentProvider {
        static final Semaphore gate = new Semaphore(1);
        static final AtomicInteger phoneQueries = new AtomicInteger();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                gate.acquireUninterruptibly();
                gate.release();
                MatrixCursor people = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                people.addRow(new Object[]{1, "Ana", 1});
                people.addRow(new Object[]{2, "Beto", 1});
                return people;
            }
            phoneQueries.incrementAndGet();
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE});
            if (selection.endsWith("= 1")) {
                phones.addRow(new Object[]{"0416-111 2233", 2});
                phones.addRow(new Object[]{"+58 426 5550000", 1});
            } else {
                phones.addRow(new Object[]{"0212-555 1234", 1});
            }
            return phones;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactsOfferedAsNumberSuggestions() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Contacts.phoneQueries.set(0);
        Contacts.gate.acquireUninterruptibly();
        start(true);
        tap(0, 1);
        // The screen turns while its contacts load: the first load goes on without its activity,
        // which starts again at the menu.
        await(Contacts.gate::hasQueuedThreads);
        controller.recreate();
        activity = controller.get();
        Contacts.gate.release();
        idle();
        tap(0, 1);
        await(() -> activity.findViewById(R.id.mmWhoNo) != null
                && ((AutoCompleteTextView) activity.findViewById(R.id.mmWhoNo)).getAdapter() != null);
        AutoCompleteTextView number = activity.findViewById(R.id.mmWhoNo);
        assertEquals(2, number.getAdapter().getCount());
        assertEquals(4, Contacts.phoneQueries.get());
        ListView list = new ListView(activity);
        list.setAdapter(number.getAdapter());
        number.getOnItemClickListener().onItemClick(list, null, 1, 1);
        assertEquals("04265550000", number.getText().toString());
    }
}
