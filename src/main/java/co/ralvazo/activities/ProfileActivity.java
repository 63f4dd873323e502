/*
 * Creates the account from the number stored during phone entry, then lets the user set a display
 * name and an avatar before going on to the main screen. onCreate calls registerAccount at once,
 * which derives the username, password and JID, stores them in UserPrefs, hands them to
 * XmppConnectionManager and starts AccountCreator. The avatar comes through the inherited photo
 * flow, where onPhotoReady shows it and stores its path. The save button stores the names, starts
 * MainActivity, runs VCardUpdater and finishes.
 */
package co.ralvazo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import co.ralvazo.main.KronosApplication;
import co.ralvazo.main.MainActivity;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.main.XmppConnectionManager;
import co.ralvazo.play.R;
import co.ralvazo.utils.ContactUtils;
import co.ralvazo.utils.account.AccountCreator;
import co.ralvazo.utils.account.VCardUpdater;

import com.rey.material.widget.EditText;

/**
 * Lets the user choose a name and an avatar, registers the account
 * and updates the vCard.
 */

public class ProfileActivity extends AbstractPhotoActivity implements View.OnClickListener {

    private ImageView avatarView;
    private EditText nameEdit;
    /**
     * Public static, so the JID set in registerAccount is visible outside this activity.
     */
    public static String accountId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ((KronosApplication) getApplication()).applyTheme(this);
        setContentView(R.layout.activity_profile_screen);

        avatarView = (ImageView) findViewById(R.id.imgview_circular);
        nameEdit = (EditText) findViewById(R.id.edit_name);


        findViewById(R.id.imgview_circular).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);

        registerAccount();
    }


    @Override
    protected void onResume() {
        super.onResume();

    }


    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.imgview_circular) {
            showImageSourceDialog();
        } else if (view.getId() == R.id.btn_save) {
            // An empty name shows a toast 100 pixels below the top and returns before the keyboard
            // is hidden.
            if (nameEdit.getText().toString().length() == 0) {
                Toast toast = Toast
                        .makeText(
                                this,
                                getString(R.string.profile_activity_onclick_toast_message),
                                Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 100);
                toast.show();
                return;
            }

            UserPrefs.getInstance(this);
            // imagePath is set only after a crop has returned, so without a chosen photo the
            // stored profile image is not written here.
            if (imagePath != null) {
                UserPrefs.setProfileImage(imagePath);
            }
            UserPrefs.setNickName(nameEdit.getText().toString());
            openMainScreen();
            finish();
        }

        // Runs after an avatar click and after a successful save, where it comes after finish().
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);

    }


    private void openMainScreen() {


        Intent intent = new Intent(ProfileActivity.this, MainActivity.class);
        startActivity(intent);

        saveProfile();
    }


    private final void saveProfile() {
        UserPrefs.getInstance(this);

        UserPrefs.setPersonName(nameEdit.getText().toString());
        // The vCard update runs as an AsyncTask started from this activity, which finishes right
        // after.
        new VCardUpdater(this).execute();
    }

    private final void registerAccount() {
        UserPrefs.getInstance(this);


        // The username depends only on the stored country code and mobile number; createPassword
        // derives the password from that username.
        final String username = ContactUtils.buildUsername(UserPrefs.getCountryCode(), UserPrefs.getMobileNumber());
        final String password = ContactUtils.createPassword(username);


        UserPrefs.setUsername(username);
        UserPrefs.setPassword(password);
        accountId = ContactUtils.toJid(username);
        UserPrefs.setJid(accountId);
        XmppConnectionManager.setCredentials(username, password);

        AccountCreator accountCreator = new AccountCreator(username, password, UserPrefs.getRandomNumber(), ProfileActivity.this);
        accountCreator.execute();
    }

    @Override
    public void onPhotoReady() {
        avatarView.setImageBitmap(photoBitmap);
        UserPrefs.getInstance(this);
        UserPrefs.setProfileImage(imagePath);
    }


}
