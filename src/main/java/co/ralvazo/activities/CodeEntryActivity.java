/*
 * Screen where the user types a verification code and submits it, then moves on to ProfileActivity
 * if it passes. Done checks the input and runs VerificationHandler.verify on a background thread.
 * The handler reports back through the listener methods, and onVerificationResult stores the
 * status in verificationResult. onPostExecute then reads that field and either opens
 * ProfileActivity or shows an error dialog. The activity adds itself as a listener in onCreate and
 * registers and unregisters with the handler in onStart and onStop, while a code delivered through
 * onCodeReceived is kept in the static VerificationHandler.savedCode.
 */
package co.ralvazo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import co.ralvazo.main.KronosApplication;
import co.ralvazo.play.R;
import co.ralvazo.utils.account.RegistrationStatus;
import co.ralvazo.utils.account.VerificationHandler;
import co.ralvazo.utils.account.VerificationHandler.VerificationListener;

import com.rey.material.widget.Button;

public class CodeEntryActivity extends Activity implements VerificationListener
{
	private EditText        codeInput;
	private ProgressDialog	progressDialog;

	private VerificationHandler  verificationHandler;
	/**
	 * Set to true only in the PASSED branch; the error dialog's button reads it to decide whether
	 * to open ProfileActivity.
	 */
	private boolean              codeAccepted = false;
	/**
	 * Starts as FAILED, so if no onVerificationResult call has arrived by the time onPostExecute
	 * runs, the "verification failed" dialog is shown.
	 */
	RegistrationStatus verificationResult = RegistrationStatus.FAILED;
	private TextView msgNofication;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		((KronosApplication) getApplication()).applyTheme(this);
		setContentView( R.layout.screen_2 );

		this.verificationHandler = VerificationHandler.getInstance(this);
		this.verificationHandler.addListener(this);

		codeInput = (EditText) findViewById( R.id.edtUserVerificationCode);
		// savedCode is static, so a code received earlier through onCodeReceived is put back into
		// the field when this screen is created again.
		if (VerificationHandler.savedCode != null) {
			codeInput.setText(VerificationHandler.savedCode);
		}

		Button btnDone = (Button) findViewById(R.id.btnDoneUserVerification);
		btnDone.setOnClickListener(doneClickListener);

		msgNofication = (TextView) findViewById(R.id.txtMsgNotification);
		Button btnReset = (Button) findViewById(R.id.btnResend);
		btnReset.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick( View view ) {
				// Resend opens the phone number screen on top of this one without finishing this
				// activity.
				Intent intent = new Intent(CodeEntryActivity.this, PhoneActivity.class );
				startActivity( intent );
			}});
	}

	/**
	 * Closes the progress dialog if it is open.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if( this.progressDialog != null && progressDialog.isShowing() )
			{ progressDialog.dismiss();}
		// Nulling the field makes the later check in onPostExecute skip a dialog that was already
		// dismissed here.
		progressDialog = null;
	}

	View.OnClickListener doneClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			final String code = codeInput.getText().toString();

			// The length is checked on the trimmed text, but the untrimmed text is what gets
			// verified. For example, " 7 " trims to "7", which has length 1 and is rejected.
			if( code.trim().length() < 2 )
				{ codeInput.setError( getString(R.string.user_verification_code_error_hint)); }
			else {
				AsyncTask<Void, Void, Void> verificationTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						// Indeterminate dialog, shown on the main thread before the background
						// work starts.
						progressDialog = ProgressDialog.show( CodeEntryActivity.this,
								getString(R.string.code_entry_activity_progress_dialog_title),
								getString(R.string.code_entry_activity_progress_dialog_message), true );
					}

					@Override
					protected Void doInBackground( Void... voids ) {
						// The outcome does not come back as a return value; it arrives through
						// onVerificationResult, which sets verificationResult.
						verificationHandler.verify( code );
						return null;
					}

					@Override
					protected void onPostExecute( Void result ) {
						// Any exception while handling the result is only logged, which leaves the
						// screen up with no dialog.
						try {
							super.onPostExecute( result );

							// Close progress dialog
							if( progressDialog != null && progressDialog.isShowing() ) { progressDialog.dismiss(); }

							// RegistrationStatus values other than the three listed fall through
							// to default and change nothing on screen.
							switch( verificationResult ) {
								case PASSED:
									codeAccepted = true;
									Intent intent = new Intent( CodeEntryActivity.this, ProfileActivity.class );
									startActivity( intent );
									break;

								case FAILED:
									showErrorDialog( getString(R.string.verification_failed_message_dialog) );
									break;

								case EXPIRED:
									showErrorDialog( getString(R.string.verification_expired_message_dialog) );
									break;
								default:
									break;
							}
						}
						catch( Exception e ) {
							Log.w("CodeEntryActivity", Log.getStackTraceString(e));
						}
					}
				};

				verificationTask.execute();
			}
		}
	};

        private void showErrorDialog( String	message ) {
                // Skips the dialog when the activity is already closing.
                if (!isFinishing()) {

                        AlertDialog	dialog = new AlertDialog.Builder(this, R.style.alerter).create();

                        dialog.setTitle(getString(R.string.code_entry_activity_alert_dialog_title));
                        dialog.setMessage(message);

                        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.code_entry_activity_alert_dialog_button_label),
                                new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                // The dialog is shown only for FAILED or EXPIRED, so
                                                // this opens ProfileActivity only if an earlier
                                                // attempt in this same activity passed; otherwise
                                                // the button just closes the dialog.
                                                if (codeAccepted) {
                                                        Intent intent = new Intent(CodeEntryActivity.this, ProfileActivity.class);
                                                        startActivity(intent);
                                                }
                                        }
                                });

                        dialog.setIcon(R.drawable.ic_launcher);
                        dialog.show();
                }                 // If not finishing
        }

        @Override
        public void onVerificationStarted() {
        }
        // onVerificationResult
        @Override
        public void onVerificationResult(RegistrationStatus result) {
                // Stores the status so that onPostExecute, on the main thread, can pick it up.
                this.verificationResult = result;
        }
        // Verification finished
        @Override
        public void onVerificationFinished() {
        }

        @Override
        public void onCodeReceived(String code)
        {
                // Saved in the static field as well as shown, so onCreate can restore it if the
                // screen is rebuilt.
                VerificationHandler.savedCode = code;
                codeInput.setText(code);
        }

        @Override
        public void onStart()
        {
                // The "msgnumber" extra is optional. Without it the notification text is left
                // as it is.
                Bundle data = getIntent().getExtras();
                if (data != null && data.getString("msgnumber") != null) {
                        String number = data.getString("msgnumber");
                        msgNofication.setText(getString(R.string.code_sent_to) + " " + number);
                }
                // register here and unregister in onStop form a pair, so callbacks reach this
                // screen only while it is started.
                this.verificationHandler.register(this);
                super.onStart();
        }

        @Override
        public void onStop()
        {
                this.verificationHandler.unregister(this);
                super.onStop();
        }
}
