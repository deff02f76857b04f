package ron.app.movilnet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import ron.app.movilnet.Utils.G;
import ron.app.movilnet.fragment.MainMenu;
import ron.app.movilnet.fragment.SmsFragment;

/** The start: shows the home menu, the SMS screen or a page of the portal in its content. */
public class MainActivity extends AppCompatActivity {
    private WebView htmlResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        htmlResult = (WebView) findViewById(R.id.htmlResult);
        LoadMainMenu();
    }

    public void LoadMainMenu() {
        show(new MainMenu());
    }

    public void Sms(View view) {
        show(SmsFragment.newInstance(false));
    }

    /** Shows the logged-in user's number under the title. */
    public void LoginSuccess(String user, String page) {
        getSupportActionBar().setSubtitle(user);
    }

    /** Shows a page of the portal, such as the balance, in place of the current screen. */
    public void loadHTMLResult(String page) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
        if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commit();
        }
        htmlResult.loadDataWithBaseURL(G.URL, page, "text/html", "UTF-8", null);
        htmlResult.setVisibility(View.VISIBLE);
    }

    /** Back from a portal page goes to the home menu. */
    @Override
    public void onBackPressed() {
        if (htmlResult.getVisibility() == View.VISIBLE) {
            LoadMainMenu();
        } else {
            super.onBackPressed();
        }
    }

    private void show(Fragment fragment) {
        htmlResult.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
