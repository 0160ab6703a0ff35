/*
 * Collects sign-up details, checks them, and submits them as a register URL through the shared
 * app.initFeed, which calls update() when the load ends. onCreate wires up the fields and finishes
 * at once when app is missing or not initialised. Birthday comes from the date picker dialog and
 * gender from the radio buttons' labels; both are held in fields until Register is pressed.
 * startFeeds adds this activity as an observer before starting the feed. update() stops the feed
 * and removes its observers, so each press produces one load, and on error it hides the spinner
 * again.
 */
package com.bratebex.absolutelistenbase;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bratebex.absolutelistenbase.utils.APIManager;

import java.util.Calendar;
import java.util.Observable;

/**
 * Registration form. Fields are checked in a fixed order and the first failure is shown as a
 * toast. The request then goes through app.initFeed, and update() stores the returned user id and
 * finishes with result RESULT_REGISTER_OK.
 */
public class RegisterActivity extends AIMRadioActivity {

    private static final String TAG = RegisterActivity.class.getSimpleName();


    private EditText edtName, edtEmailAddress, edtPassword, edtConfirmPassword;
    private CheckBox chkWeeklyNewsletter, chkOccasionalInformation;

    /**
     * Starts as "Male" to match radMale being checked in onCreate; a click replaces it with the
     * tapped button's label text.
     */
    private String gender = "Male";
    /**
     * Stays null until a date is picked, and onRegisterButtonListener treats null as a missing
     * birthday.
     */
    private String birthday;

    private ProgressBar prgLoading;



    // ***********************************************************************************************
    // Setup
    // ***********************************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.register);

        super.onCreate(savedInstanceState);

        if (app != null && app.initialised) {
            setHeaderButtonState(BACK_BUTTON, View.VISIBLE);

            // The spinner uses the platform id android.R.id.progress and stays hidden until a
            // request is sent.
            prgLoading = (ProgressBar)findViewById(android.R.id.progress);
            prgLoading.setVisibility(View.INVISIBLE);

            TextView txtInfo = (TextView)findViewById(R.id.txtInfo);
            // Both the info and disclaimer texts come from the "text" section of app.config, not
            // from string resources.
            txtInfo.setText(app.config.getValue("text", "createAccountInfo"));
            TextView txtLegal = (TextView)findViewById(R.id.txtLegal);
            txtLegal.setText(app.config.getValue("text", "createAccountDisclaimer"));

            edtName = (EditText) findViewById(R.id.edtName);
            edtEmailAddress = (EditText) findViewById(R.id.edtEmailAddress);
            edtPassword = (EditText) findViewById(R.id.edtPassword);
            edtConfirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);
            chkWeeklyNewsletter = (CheckBox) findViewById(R.id.chkWeeklyNewsletter);
            chkOccasionalInformation = (CheckBox) findViewById(R.id.chkOccasionalInformation);

            RadioButton radMale = (RadioButton) findViewById(R.id.radMale);
            RadioButton radFemale = (RadioButton) findViewById(R.id.radFemale);
            radMale.setOnClickListener(onRadioListener);
            // Checking radMale in code does not fire its click listener, so gender keeps its
            // initial value here.
            radMale.setChecked(true);
            radFemale.setOnClickListener(onRadioListener);

        } else {
            finish();
        }
    }

    protected void onStart() {
        super.onStart();

        app.sendAnalyticsEvent("Clicks", "Pages", "registerPage", 0);
    }

    // ***********************************************************************************************
    // Hardware key listeners
    // ***********************************************************************************************

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed and passed to onKeyBack instead of the default handling; every other
        // key goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onKeyBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }



    // ***********************************************************************************************
    // Dialogs
    // ***********************************************************************************************

    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            Button btnBirthday = (Button) findViewById(R.id.btnBirthday);
            // DatePicker months are zero-based, hence the +1: 5 March 2000 arrives as (2000, 2, 5)
            // and is stored as "5-3-2000", with no zero padding.
            birthday = dayOfMonth + "-" + (monthOfYear+1) + "-" + year;
            btnBirthday.setText(birthday);
        }
    };

    /**
     * DIALOG_DATE_ID is the birthday picker, the id passed to showDialog. Any other id yields
     * no dialog.
     */
    protected Dialog onCreateDialog(int id) {
        super.onCreateDialog(id);

        switch (id) {
            // birthday picker
            case DIALOG_DATE_ID:
                // The picker opens on the date when the dialog is first created; managed dialogs
                // from showDialog are reused afterwards, so later openings keep the last state.
                final Calendar c = Calendar.getInstance();
                return new DatePickerDialog(this, onDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

            default:
                break;
        }
        return null;
    }



    // ***********************************************************************************************
    // Click listeners
    // ***********************************************************************************************

    /** Called when the cancel button on the header is clicked
     *  @param v The view that was clicked */
    public void onCancelHeaderButtonListener(View v) {

        Log.d(TAG, "onCancelHeaderButtonListener()");

        finish();
    }

    public void onDateButtonListener (View v) {
        Log.d(TAG, "onDateButtonListener()");

        showDialog(DIALOG_DATE_ID);
    }

    private View.OnClickListener onRadioListener = new View.OnClickListener() {
        public void onClick(View v) {
            RadioButton rb = (RadioButton)v;
            // The label text itself becomes the submitted gender, so changing the buttons' text
            // changes the value sent.
            gender = rb.getText().toString();
        }
    };


    public void onRegisterButtonListener (View v) {
        Log.d(TAG, "onRegisterButtonListener()");

        // The checks run in this order: name, email, birthday, both passwords filled, passwords
        // equal. Only the first failure shows a toast, and nothing is sent. The code tests only
        // for emptiness and equality, so a single space passes as a name.
        String name = edtName.getText().toString();

        if (name.length() == 0) {
            Toast.makeText(this, getString(R.string.join_now_name_error_text), Toast.LENGTH_SHORT).show();
        } else {
            String emailAddress = edtEmailAddress.getText().toString();

            if (emailAddress.length() == 0) {
                Toast.makeText(this, getString(R.string.join_now_email_error_text), Toast.LENGTH_SHORT).show();
            } else {

                if (birthday == null) {
                    Toast.makeText(this, getString(R.string.join_now_birthday_error_text), Toast.LENGTH_SHORT).show();
                } else {
                    String password = edtPassword.getText().toString();
                    String confirmPassword = edtConfirmPassword.getText().toString();

                    if (password.length() == 0 || confirmPassword.length() == 0) {
                        Toast.makeText(this, getString(R.string.join_now_password_error1_text), Toast.LENGTH_SHORT).show();
                    } else {

                        if (!password.equals(confirmPassword)) {
                            Toast.makeText(this, getString(R.string.join_now_password_error2_text), Toast.LENGTH_SHORT).show();
                        } else {
                            // Checkbox states are sent as "y" or "n", and app.currentLocation is
                            // passed as held. The spinner is shown only after the load has been
                            // started.
                            startFeeds(APIManager.getRegisterUrl(name, emailAddress, gender, app.currentLocation, birthday, password, chkWeeklyNewsletter.isChecked() ? "y" : "n", chkOccasionalInformation.isChecked() ? "y" : "n"));
                            prgLoading.setVisibility(View.VISIBLE);

                        }
                    }
                }
           }
        }
    }

    public void onTermsButtonListener (View v) {
        Log.d(TAG, "onTermsButtonListener()");

        // Request code 9 is recorded in app.activityHistory with this class before the terms page
        // opens. The form then finishes, so any values entered are not kept.
        app.activityHistory.addActivity(this.getClass(), null, 9);
        startActivityForResult(new Intent(this, TermsActivity.class), 9);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

        finish();
    }

    public void onPrivacyButtonListener (View v) {
        Log.d(TAG, "onPrivacyButtonListener()");

        // Same flow as the terms button, with request code 10 for the privacy page.
        app.activityHistory.addActivity(this.getClass(), null, 10);
        startActivityForResult(new Intent(this, PrivacyActivity.class), 10);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);

        finish();
    }



    // ***********************************************************************************************
    // Observer
    // ***********************************************************************************************

    public void update (Observable observable, Object data) {

        super.update(observable, data);

        if (observable == app.initFeed) {
            Log.d(TAG, "Init feed updated");

            // The feed is stopped and every observer removed before the result is read, so no
            // further notification reaches this activity; other observers of initFeed are dropped
            // as well.
            app.initFeed.stopFeed();
            app.initFeed.deleteObservers();

            // A failed load (an Exception) is an error too, not a registration.
            if (app.initFeed.error || data instanceof Exception) {
                Log.d(TAG, "Error: " + app.initFeed.toastMessage);

                // The toast and the spinner change touch views, so they are posted with
                // runOnUiThread.
                thisActivity.runOnUiThread(new Runnable(){
                    public void run() {
                        Toast.makeText(thisActivity, errorMessage(data, app.initFeed.toastMessage), Toast.LENGTH_LONG).show();
                        prgLoading.setVisibility(View.INVISIBLE);
                    }
                });

            } else {
                Log.d(TAG, "Registered: User ID - " + app.initFeed.userId);

                // The user id is saved before finishing, and RESULT_REGISTER_OK tells the caller
                // that registration succeeded.
                app.settings.set("userId", app.initFeed.userId);
                app.settings.save();

                app.justRegistered = true;
                setResult(RESULT_REGISTER_OK);
                finish();
            }
        }
    }



    // ***********************************************************************************************
    // Util
    // ***********************************************************************************************

    private void startFeeds(String url) {

        // Stopping first ends any load already running on the shared initFeed before it is
        // reconfigured.
        app.initFeed.stopFeed();
        // The observer is registered before startFeed so that the first result reaches update().
        app.initFeed.addObserver(thisActivity);

        // The interval and error limit are set on every call because initFeed is shared through
        // app and is set up by other callers too.
        app.initFeed.setUpdateInterval(-1);
        app.initFeed.setMaxLoadErrors(0);
        app.initFeed.setUrl(url);
        app.initFeed.startFeed();
    }

}
