package app.online.mobile.hejo;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Launcher screen. Sends the user name and password to the login action and, once the server
 * answers a login_key, keeps it as the session token and opens LiveTV. Every drawer's log-out item
 * comes back here with loggedOut set, and the old session is dropped before the form shows.
 */
public class Login extends AppCompatActivity {

    public EditText usernameField, passwordField;
    public Button loginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // After a log-out the token and user of the old session must not reach any request.
        if (GlobalVariables.loggedOut) {
            GlobalVariables.sessionToken = "";
            GlobalVariables.currentUser = null;
        }

        initViews();
    }

    /**
     * The views are looked up here, so this must run after setContentView.
     */
    public final void initViews() {
        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        loginButton = findViewById(R.id.loginBtn);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields are sent as they are; the server refuses them like a wrong password.
                String username = usernameField.getText().toString();
                String password = passwordField.getText().toString();
                new LoginTask(Login.this).execute(username, password);
            }
        });
    }

    /**
     * Posts username and password and returns "success" once the answer holds a login_key, else
     * "fail". A refused login comes back as HTTP 401, where getInputStream throws, so it ends as
     * "fail" like a network error.
     */
    public class LoginTask extends AsyncTask<String, Void, String> {

        public String username = "";
        public String loginKey = "";

        public LoginTask(Context context) {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            loginButton.setEnabled(false);
        }

        @Override
        public String doInBackground(String... args) {
            username = args[0];
            String password = args[1];

            String login_url = getString(R.string.LoginAPI) + "&login";
            String response = "";

            try {
                URL url = new URL(login_url);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");

                con.setDoOutput(true);
                con.setDoInput(true);

                OutputStream OS = con.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(OS, "UTF-8"));
                String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8")
                        + "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");

                bufferedWriter.write(data);
                bufferedWriter.flush();
                bufferedWriter.close();
                OS.close();

                InputStream IS = con.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(IS, "iso-8859-1"));
                String newline;

                while ((newline = bufferedReader.readLine()) != null) {
                    response += newline;
                }
                bufferedReader.close();
                IS.close();
                con.disconnect();

            } catch (MalformedURLException e) {
                return "fail";
            } catch (IOException e) {
                return "fail";
            }

            try {
                response = response.replace("&quot;", "\"");
                JSONObject obj = new JSONObject(response);
                loginKey = obj.getString("login_key");
                return "success";
            } catch (JSONException e) {
                return "fail";
            } catch (Exception e) {
                return "fail";
            }
        }

        @Override
        public void onPostExecute(String result) {
            loginButton.setEnabled(true);
            if (result.equalsIgnoreCase("success")) {
                GlobalVariables.sessionToken = loginKey;
                GlobalVariables.currentUser = username;
                GlobalVariables.loggedOut = false;
                startActivity(new Intent(Login.this, LiveTV.class));
                finish();
            } else {
                Toast.makeText(Login.this, R.string.login_failed, Toast.LENGTH_LONG).show();
            }
        }
    }
}
