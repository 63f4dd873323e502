/*
 * Collects the user's country code and mobile number, prefilled from the SIM where possible, and
 * asks VerificationHandler to send a verification code before opening the code entry screen.
 * onCreate wires the views and starts CountryLoadTask, which builds the spinner adapter and a
 * code-to-position map off the main thread. Its onPostExecute sets the adapter and only then calls
 * prefillPhoneFields, which attaches the listeners that keep the code field and the spinner in
 * step. The Done button runs SendCodeTask, which stores the number in UserPrefs, sends, and may
 * resend while polling the static flags of VerificationHandler. progressDialog is shared between
 * that task and onPause.
 */
package co.ralvazo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;

import co.ralvazo.main.KronosApplication;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.play.R;
import co.ralvazo.utils.PhoneUtils;
import co.ralvazo.utils.account.RegistrationStatus;
import co.ralvazo.utils.account.VerificationHandler;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.rey.material.widget.Button;
import com.rey.material.widget.EditText;
import com.rey.material.widget.Spinner;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the user for a phone number and starts its verification.
 */
public class PhoneActivity extends Activity implements VerificationHandler.VerificationListener {
    /**
     * Maps the code part of each country code entry to its spinner position; it is built in
     * CountryLoadTask and read only by listeners that are attached after it exists.
     */
    private Map<String, Integer> countryIndexMap;
    private VerificationHandler verificationHandler;
    private ProgressDialog progressDialog;
    /**
     * Parallel to countryNames and to the spinner rows: entry i belongs to country i, and its code
     * is the text before its first comma.
     */
    private String[] countryCodeEntries = null;
    private String[] countryNames = null;
    private EditText countryCodeEdit;
    private EditText mobileEdit;
    private Spinner countrySpinner;
    ArrayAdapter<String> mAdapter;
    private SendCodeTask sendTask;

    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is dismissed and dropped here so that SendCodeTask's onPostExecute, which
        // checks for null, does not touch a dialog of a paused activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ((KronosApplication) getApplication()).applyTheme(this);

        setContentView(R.layout.screen_1);

        Button doneButton = ((Button) findViewById(R.id.btnDoneNumber));
        doneButton.setOnClickListener(doneClickListener);

        mobileEdit = (EditText) findViewById(R.id.edtUserMobileNumber);
        countryCodeEdit = (EditText) findViewById(R.id.edtUserCountryCode);

        mobileEdit.setElegantTextHeight(true);
        countryCodeEdit.setElegantTextHeight(true);

        countryCodeEntries = this.getResources().getStringArray(R.array.CountryCodes);
        countryNames = this.getResources().getStringArray(R.array.countries);
        countrySpinner = (Spinner) findViewById(R.id.country_spinner);

        // The handler is shared; this activity registers as its listener here, and it attaches or
        // detaches in onStart and onStop.
        verificationHandler = VerificationHandler.getInstance(this);
        verificationHandler.setListener(this);

        new CountryLoadTask().execute();

    }

    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The typed code is matched to a spinner position only when the field loses focus; a
            // code with no match leaves the selection as it is.
            if (!hasFocus) {
                String code = countryCodeEdit.getText().toString();
                try {
                    selectCountry(countryIndexMap, code);
                } catch (Exception e) {
                    Log.w("InTouch::PhoneEntry", Log.getStackTraceString(e));
                }
            }
        }
    };

    private final void prefillPhoneFields() {
        /**
         * Try to read phone number/country code
         */
        final TelephonyManager tm = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        final PhoneInfo phoneInfo = new PhoneInfo();
        final String countryIso = PhoneUtils.getCountryIso(tm);
        // null when the SIM gives no usable number, which sends the flow to the country fallback
        // below.
        final String phoneNumber = readPhoneNumber(tm);
        boolean numberFailed = false;
        if (phoneNumber != null) {
            try {
                // With the SIM's region, a number such as +1 415 555 0123 parses into country code
                // "1" and national number "4155550123".
                final Phonenumber.PhoneNumber phoneProto = PhoneNumberUtil.getInstance().parse(
                        phoneNumber, countryIso);

                phoneInfo.countryCode = String.valueOf(phoneProto.getCountryCode());
                phoneInfo.phoneNumber = String.valueOf(phoneProto.getNationalNumber());

            } catch (Exception e) {
                // On a parse failure the raw SIM string is shown unchanged, and only the country
                // code comes from the ISO region.
                numberFailed = true;
                phoneInfo.phoneNumber = String.valueOf(phoneNumber);
            }
        } else {
            numberFailed = true;
        }
        if (numberFailed) {
            phoneInfo.countryCode = String.valueOf(PhoneUtils.getCountryCode(this, countryIso));
        }

        if (phoneInfo.countryCode != null) {
            countryCodeEdit.setText(phoneInfo.countryCode);
        }

        if (phoneInfo.phoneNumber != null) {
            mobileEdit.setText(phoneInfo.phoneNumber);
        }

        // Listeners are attached after the fields are filled and after countryIndexMap is built,
        // so focusListener never sees a null map.
        countryCodeEdit.setOnFocusChangeListener(focusListener);
        countrySpinner.setOnItemSelectedListener(spinnerListener);
    }

    /**
     * For each country index i, the map is keyed by the text before the first comma of entry i. An
     * empty entry is used as the key unchanged. On duplicate keys the later index replaces the
     * earlier one.
     */
    private final void buildCountryIndex(final Map<String, Integer> map) {
        for (int i = 0; i < countryNames.length; ++i) {

            String code = countryCodeEntries[i];

            int commaAt = code.indexOf(',');
            if (!code.isEmpty()) {
                code = code.substring(0, commaAt);
            }

            map.put(code, Integer.valueOf(i));
        }
    }

    /**
     * Checks every key instead of looking the code up, and selects the position of the key equal
     * to cc; with no match the spinner is left unchanged.
     */
    public void selectCountry(Map<String, Integer> countryIndexMap, String cc) throws Exception {
        for (String keyName : countryIndexMap.keySet()) {
            int value = countryIndexMap.get(keyName).intValue();
            if (keyName.equals(cc)) {
                countrySpinner.setSelection(value);
            }
        }
    }

    private Spinner.OnItemSelectedListener spinnerListener = new Spinner.OnItemSelectedListener() {
        @Override
        public void onItemSelected(Spinner arg0, View arg1, final int location, long arg3) {
            // Writes the selected country's code into the code field: an entry whose text before
            // the first comma is 44 gives 44. An empty entry clears the field with the
            // empty_string resource.
            String codeStr = countryCodeEntries[location];
            int commaAt = codeStr.indexOf(',');
            if (codeStr.isEmpty()) {
                countryCodeEdit.setText(getString(R.string.empty_string));
            } else {
                countryCodeEdit.setText(codeStr.substring(0, commaAt));
            }
        }
    };

    private static final String readPhoneNumber(final TelephonyManager tm) {
        /**
         * get phone number from sim card
         */
        final String phoneNumber = tm.getLine1Number();
        // A number shorter than 5 characters after trimming, such as "1234", counts as
        // unavailable.
        if (phoneNumber == null || phoneNumber.trim().length() < 5) {
            return null;
        }
        return phoneNumber;
    }

    private final class CountryLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            return;
        }

        @Override
        protected Void doInBackground(final Void... nothings) {
            // The adapter rows use the same countries array as countryNames, so a spinner position
            // is also an index into countryCodeEntries.
            final String[] alphabeticalCountries = getResources().getStringArray(R.array.countries);
            mAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.row_spn, alphabeticalCountries);
            mAdapter.setDropDownViewResource(R.layout.row_spn_dropdown);
            countryIndexMap = new HashMap<String, Integer>();
            buildCountryIndex(countryIndexMap);

            return null;
        }

        @Override
        protected void onPostExecute(final Void nothing) {
            // Nothing is done when the activity is closing, so no views are touched after finish.
            if (isFinishing()) {
                return;
            }

            if (mAdapter != null) {
                countrySpinner.setAdapter(mAdapter);
            }

            prefillPhoneFields();
        }
    }

    private final void showErrorDialog(String message) {
        if (this.isFinishing()) {
            /**
             * Error message can't be shown if the activity is already done
             */
            return;
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(this.getString(R.string.code_entry_activity_alert_dialog_title));
        alertDialog.setMessage(message);
        // The neutral button's DismissListener does nothing itself; AlertDialog closes the dialog
        // when the button is pressed.
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                this.getString(R.string.code_entry_activity_alert_dialog_button_label),
                new DismissListener());
        alertDialog.setIcon(R.drawable.ic_launcher);
        alertDialog.show();
    }

    private final View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String countryCode = countryCodeEdit.getText().toString();
            String phone = mobileEdit.getText().toString();

            // Fewer than 4 characters after trimming marks the field with an error and sends
            // nothing.
            if (phone.trim().length() < 4) {
                mobileEdit.setError(getString(R.string.user_mobile_number_error_hint));
            } else {
                sendTask = new SendCodeTask(countryCode, phone);
                sendTask.execute();
            }

        }
    };

    /**
     * Raw AsyncTask: execute() passes no parameters, and doInBackground reports only through the
     * sendSucceeded field that onPostExecute reads.
     */
    private class SendCodeTask extends AsyncTask {

        private String countryCode;
        private String mobileNumber;
        private boolean sendSucceeded = false;

        public SendCodeTask(String country, String mobile) {
            this.countryCode = country;
            this.mobileNumber = mobile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(PhoneActivity.this,
                    PhoneActivity.this.getString(R.string.phone_activity_progress_dialog_title),
                    PhoneActivity.this.getString(R.string.phone_activity_progress_dialog_message), true);
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            UserPrefs.getInstance(PhoneActivity.this);

            try {
                // Both fields must be plain digits: a "+" or a space makes parseInt or parseLong
                // throw, and the catch turns that into a failed send. Leading zeros drop out, so
                // "0712345678" is stored as "712345678".
                final Phonenumber.PhoneNumber phoneProto = new Phonenumber.PhoneNumber().setCountryCode(Integer.parseInt(this.countryCode)).setNationalNumber(
                        Long.parseLong(this.mobileNumber));


                String normalized = String.valueOf(phoneProto.getNationalNumber());
                String countryCode = String.valueOf(phoneProto.getCountryCode());

                // Stored before sending, whatever the outcome; ProfileActivity builds the username
                // from these two values.
                UserPrefs.setMobileNumber(normalized);
                UserPrefs.setCountryCode(countryCode);

                sendSucceeded = verificationHandler.sendVerification(countryCode, normalized);

                // Without fallback the result of the single send stands; otherwise the loops below
                // poll VerificationHandler.messageSent once a second.
                if (!VerificationHandler.isFallbackEnabled()) {
                    return null;
                }
                /**
                 * Wait up to 10 seconds for the message
                 */
                for (int i = 0; i < 10; i++) {
                    if (!VerificationHandler.messageSent) {
                        try {
                            synchronized (this) {
                                Thread.sleep(1000L);
                            }
                        } catch (Exception e) {
                            // ignored
                        }
                    } else {
                        break;
                    }
                }

                // If ten one-second waits pass without messageSent, switchChannel is flipped and
                // the code is sent again with the other setting.
                if (!VerificationHandler.messageSent) {
                    VerificationHandler.switchChannel = !VerificationHandler.switchChannel;
                    sendSucceeded = verificationHandler.sendVerification(countryCode, normalized);
                }
                /**
                 * Wait up to 10 more seconds
                 */

                for (int i = 0; i < 10; i++) {
                    if (!VerificationHandler.messageSent) {
                        try {
                            synchronized (this) {
                                Thread.sleep(1000L);
                            }
                        } catch (Exception e) {
                            // ignored
                        }
                    } else {
                        break;
                    }
                }

                /**
                 * If message is not yet sent
                 */
                Log.i("InTouch::PhoneEntry","Wait is over. We check if message is sent now");
                // After up to about 20 seconds of waiting, a third send is made with retryEnabled
                // cleared, and its result decides sendSucceeded.
                if (!VerificationHandler.messageSent) {
                    VerificationHandler.retryEnabled = false;
                    sendSucceeded = verificationHandler.sendVerification(countryCode, normalized);
                } else {
                    Log.i("InTouch::PhoneEntry","Device has already sent the message!");
                }

            } catch (Exception e) {
                // Number parse errors and send exceptions both end here and are reported to the
                // user as a failed send.
                Log.w("InTouch::PhoneEntry","Unable to send message " + e.getMessage());
                sendSucceeded = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            try {
                super.onPostExecute(o);
                // progressDialog may already be null after onPause.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Any exception in this block is only logged, so neither the error dialog nor the
                // next screen appears.
                if (!sendSucceeded) {
                    showErrorDialog("Unable to send message. Please try again!");
                    return;
                }

                // Only a successful send opens CodeEntryActivity; this screen is not finished and
                // stays behind it.
                openCodeEntry();

            } catch (Exception e) {
                Log.w("InTouch::PhoneEntry", Log.getStackTraceString(e));
            }


        }
    }


    /**
     * Holds the prefilled values; a null field leaves the matching EditText untouched.
     */
    private static final class PhoneInfo {
        String countryCode;
        String phoneNumber;
    }

    private static class DismissListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(final DialogInterface dialogInterface, final int n) {
            return;
        }
    }

    public void openCodeEntry() {
        Intent intent = new Intent(this, CodeEntryActivity.class);
        startActivity(intent);

    }

    @Override
    public void onStart() {
        super.onStart();
        verificationHandler.attach(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        verificationHandler.detach(this);
    }

    @Override
    public void onReady() {

    }

    @Override
    public void onCodeReceived(String message) {
        // a verification code has arrived
        Log.i("InTouch::PhoneEntry", "We received Code");
        // The code is kept in the static VerificationHandler.savedCode rather than in this
        // activity, so it outlives this screen's instance.
        VerificationHandler.savedCode = message;

    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onAccountChanged(RegistrationStatus status) {
    }

}
