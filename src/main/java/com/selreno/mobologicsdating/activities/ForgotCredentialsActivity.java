/*
 * Lets a user who enters a registered email address have their password and unique id emailed to
 * them. A click hides the keyboard, checks connectivity and validates the address, which also
 * stores it in the email field. The lookup queries the user node for the gender saved in
 * preferences, then on a miss the other gender's node, and puts the first match's password and
 * uniqueId into static fields. MailAsyncTask sends them off the main thread, then reports with a
 * toast and an interstitial ad. The banner ad follows resume, pause and destroy.
 */
package com.selreno.mobologicsdating.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selreno.mobologicsdating.R;
import com.selreno.mobologicsdating.ads.AnalyticSingletonClass;
import com.selreno.mobologicsdating.ads.GoogleAds;
import com.selreno.mobologicsdating.ads.InterstitialAdSingleton;
import com.selreno.mobologicsdating.email.GMailSender;
import com.selreno.mobologicsdating.utils.Connection;
import com.selreno.mobologicsdating.utils.PreferenceUtils;

import java.util.Iterator;

public class ForgotCredentialsActivity extends AppCompatActivity implements View.OnClickListener {
    private Button button;
    private EditText emailText;
    private DatabaseReference rootRef;
    private DatabaseReference otherRef;
    private String email;
    /**
     * Set in onCreate and read by MailAsyncTask as the sending account's login and from address.
     */
    private static String senderPassword, senderMail;
    /**
     * Static, so shared across instances; the query callback fills them just before starting the
     * mail task, which reads them on its worker thread.
     */
    private static String passwordToSend,idToSend ;
    private ProgressBar progressBar;
    private GoogleAds googleAds;
    private AdView adView;
    private FirebaseDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_credentials);
        senderMail = "sender@mail.example";
        senderPassword = "SENDER_PASSWORD_PLACEHOLDER";
        setTitle("Retrieve Credentials");
        init();
        initAds();
        initFirebase();
        sendAnalyticsData();
    }

    private void sendAnalyticsData() {
        AnalyticSingletonClass.getInstance(this).sendScreenAnalytics("ForgotCredentialsActivity");
    }

    private void init() {
        PreferenceUtils.init(this);
        button = findViewById(R.id.button_credential_send);
        emailText = findViewById(R.id.email_text_input);
        progressBar = findViewById(R.id.progressBar);
        button.setOnClickListener(this);
    }

    private void initFirebase() {
        database = FirebaseDatabase.getInstance();
        // Any gender value other than exactly "Male", including none, makes the female node the
        // first one searched.
        if ("Male".equals(PreferenceUtils.getGender())) {
            rootRef = database.getReference("root/users/male/");
            otherRef = database.getReference("root/users/female/");
        } else {
            rootRef = database.getReference("root/users/female/");
            otherRef = database.getReference("root/users/male/");
        }
    }

    /**
     * Shows the progress bar and runs a one-time query on the given node; on a match the bar stays
     * up until the mail task finishes, and it is hidden here only on a final miss or a
     * cancellation.
     */
    private void getDataFromFirebase(DatabaseReference searched) {
        progressBar.setVisibility(View.VISIBLE);
        log("sendToFirebase()");
        // Matches children whose email field equals the typed address exactly, with no trimming or
        // case change.
        Query query = searched.orderByChild("email").equalTo(email);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Only the first matching child is used; the break ends the loop after one
                    // mail task is started.
                    Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                    while (iterator.hasNext()) {
                        DataSnapshot child = iterator.next();
                        passwordToSend = child.child("password").getValue(String.class);
                        idToSend = child.child("uniqueId").getValue(String.class);
                        log("Unique ID : " + child.child("uniqueId").getValue(String.class));
                        log("Password : <redacted>");
                        new MailAsyncTask().execute();
                        break;
                    }
                    query.removeEventListener(this);
                } else if (searched != otherRef) {
                    // The address may be a user's of the other gender: that node is searched too
                    query.removeEventListener(this);
                    // The retry passes otherRef itself, so a miss there fails the reference check
                    // and ends in the no-such-email branch, which limits a lookup to two queries.
                    getDataFromFirebase(otherRef);
                } else {
                    toast("No such email exists.");
                    log("No such email exists.");
                    progressBar.setVisibility(View.INVISIBLE);
                    query.removeEventListener(this);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                toast("Error : " + databaseError.getMessage());
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Depends on isEmailValid having already stored the address in email, since the query reads
     * that field.
     */
    public void sendEmailWithPassword() {
        getDataFromFirebase(rootRef);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_credential_send) {
            log("Button clicked");
            hideKeyboard();
            if (Connection.isConnected(this)) {
                if (isEmailValid()) {
                    sendEmailWithPassword();
                } else {
                    toast("Invalid Email");
                }
            } else {
                toast("Check your internet connectivity and try again");
            }
        }
    }

    private boolean isEmailValid() {
        // Reading the input here is what sets email for both the query and the mail recipient, so
        // validation has to run before sendEmailWithPassword.
        email = emailText.getText().toString();
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public void hideKeyboard() {
        // Check if no view has focus:
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        // With nothing focused, a fresh unattached View supplies the window token passed to the
        // input method manager.
        if (view == null) {
            view = new View(this);
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    private static void log(String log) {
        Log.e("ForgotCredentials", log);
    }

    private void initAds() {
        // googleAds is created here during onCreate, so it exists before onResume, onPause and
        // onDestroy call it.
        adView = findViewById(R.id.adView);
        googleAds = new GoogleAds(this, this.adView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        googleAds.startAdsCall();
    }

    @Override
    protected void onPause() {
        super.onPause();
        googleAds.stopAdsCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        googleAds.destroyAds();
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void showInterstitial() {
        InterstitialAdSingleton.getInstance(this).showInterstitial();
    }

    @SuppressLint("StaticFieldLeak")
    private class MailAsyncTask extends AsyncTask<String, Void, Integer> {
        boolean error = false;

        @Override
        protected Integer doInBackground(String... params) {
            try {

                GMailSender sender = new GMailSender(
                        senderMail,
                        senderPassword);

                // The sender account is also the from address and the typed email is the
                // recipient; the body embeds the static password and id set by the query callback.
                sender.sendMail("Your TextChat Credentials",
                        "Your password is " + passwordToSend + "\n" + "Your Unique id is " + idToSend,
                        senderMail,
                        email);
            } catch (Exception e) {
                // Exception messages can be null, so only non-null ones are logged, but any
                // exception still sets error.
                if (e.getMessage() != null) {
                    log(e.getMessage());
                }
                error = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            log("onPostExecute");
            // Runs on the main thread after doInBackground, so it can hide the bar shown when the
            // lookup began and read the error flag set on the worker thread.
            progressBar.setVisibility(View.INVISIBLE);
            if (!error) {
                Toast.makeText(ForgotCredentialsActivity.this, "Credentials sent check your mail.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ForgotCredentialsActivity.this, "Couldn't send credentials, try again.", Toast.LENGTH_LONG).show();
            }
            // The interstitial follows 500 ms later whether or not the mail went out; the Handler
            // binds to the main looper because this method runs on the main thread.
            new Handler().postDelayed(() -> showInterstitial(), 500);
        }
    }
}
