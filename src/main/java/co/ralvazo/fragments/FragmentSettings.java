/*
 * Shows the user's profile details, an animation switch and a theme picker, all backed by
 * UserPrefs. onCheckedChanged writes the switch state straight to preferences. The theme picker is
 * a dialog with six radio buttons that report to that same method: a checked radio records its
 * style in selectedTheme and unchecks the other five. The dialog's positive button, routed to
 * onClick, stores that style and restarts MainActivity.
 */
package co.ralvazo.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.ralvazo.main.MainActivity;
import co.ralvazo.main.UserPrefs;
import co.ralvazo.play.R;
import co.ralvazo.utils.image.AvatarLoader;

import com.google.android.gms.plus.PlusOneButton;
import com.rey.material.app.Dialog;
import com.rey.material.app.DialogFragment;
import com.rey.material.app.SimpleDialog;
import com.rey.material.widget.RadioButton;

public class FragmentSettings extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The open theme dialog; onClick cancels it, so the dialog-action branches need
     * showThemeDialog to have run first.
     */
    Dialog dialog;
    RadioButton themeRadio1, themeRadio2, themeRadio3, themeRadio4, themeRadio5, themeRadio6;
    PlusOneButton plusOneButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootview = inflater.inflate(R.layout.fragment_settings, container, false);
        rootview.findViewById(R.id.changetheme).setOnClickListener(this);
        // Initialises the preferences singleton that the static getters below read.
        UserPrefs.getInstance(getActivity().getApplicationContext());
        TextView userNametv = (TextView) rootview.findViewById(R.id.user_name), phonetv;
        plusOneButton = (PlusOneButton) rootview.findViewById(R.id.plus_one_button);
        phonetv = (TextView) rootview.findViewById(R.id.phone_number);
        userNametv.setText(UserPrefs.getNickName());
        // Country code and mobile number are joined with no separator.
        phonetv.setText(UserPrefs.getCountryCode() + UserPrefs.getMobileNumber());
        ImageView imageView = (ImageView) rootview.findViewById(R.id.profile_pic);
        // The avatar is loaded only when the stored image path is non-empty.
        if (UserPrefs.getProfileImage().length() > 0)
            new AvatarLoader(getActivity().getApplicationContext()).loadFileImage(imageView, UserPrefs.getProfileImage());
        SwitchCompat animSwitch = (SwitchCompat) rootview.findViewById(R.id.switch_animation);
        animSwitch.setChecked(UserPrefs.isAnimationEnabled());
        // Attached after setChecked, so the initial state is not written back to preferences.
        animSwitch.setOnCheckedChangeListener(this);
        TextView txtFooter = (TextView) rootview.findViewById(R.id.txtFooter);
        txtFooter.setText("InTouch Messenger (2.11.26) ");
        ((MainActivity) getActivity()).configureToolbar(this.getClass());
        return rootview;
    }

    @Override
    public void onResume() {
        super.onResume();
        plusOneButton.initialize("https://play.google.com/store/apps/details?id=co.ralvazo.play"  , 0);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.changetheme) {
            showThemeDialog();
        } else if (v.getId() == Dialog.ACTION_POSITIVE) {
            UserPrefs.setTheme(selectedTheme);
            dialog.cancel();
            getActivity().finish();
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (v.getId() == Dialog.ACTION_NEGATIVE) {
            dialog.cancel();
        }
    }

    /**
     * Style resource of the checked radio; it stays 0 until a radio is checked and is written to
     * preferences as is when the positive action runs.
     */
    int selectedTheme = 0;

    /**
     * Builds the dialog from layout_choose_theme, wires the six radios and both actions to this
     * fragment, shows it, then checks the radio matching the stored theme.
     */
    void showThemeDialog() {
        Dialog.Builder builder = null;
        builder = new MyBuilder()
                .title("Choose a Theme")
                .positiveAction("SELECT THEME")
                .negativeAction("CANCEL")
                .contentView(R.layout.layout_choose_theme);
        dialog = builder.build(getActivity());
        UserPrefs.getInstance(getActivity().getApplicationContext());
        int theme = UserPrefs.getTheme();
        // Stored values below 1 become 1; a value equal to none of the six styles leaves every
        // radio unchecked and selectedTheme unchanged.
        theme = theme < 1 ? 1 : theme;
        themeRadio1 = (RadioButton) dialog.findViewById(R.id.switches_rb1);
        themeRadio1.setOnCheckedChangeListener(this);
        themeRadio2 = (RadioButton) dialog.findViewById(R.id.switches_rb2);
        themeRadio2.setOnCheckedChangeListener(this);
        themeRadio3 = (RadioButton) dialog.findViewById(R.id.switches_rb3);
        themeRadio3.setOnCheckedChangeListener(this);
        themeRadio4 = (RadioButton) dialog.findViewById(R.id.switches_rb4);
        themeRadio4.setOnCheckedChangeListener(this);
        themeRadio5 = (RadioButton) dialog.findViewById(R.id.switches_rb5);
        themeRadio5.setOnCheckedChangeListener(this);
        themeRadio6 = (RadioButton) dialog.findViewById(R.id.switches_rb6);
        themeRadio6.setOnCheckedChangeListener(this);
        dialog.negativeActionClickListener(this);
        dialog.positiveActionClickListener(FragmentSettings.this);
        dialog.show();

        // Checking happens after the listeners are attached, so the preselected radio also runs
        // onCheckedChanged and sets selectedTheme; pressing select without touching a radio then
        // keeps the current theme.
        switch (theme) {
            case R.style.theme1:
                themeRadio1.setChecked(true);
                break;
            case R.style.theme2:
                themeRadio2.setChecked(true);
                break;
            case R.style.theme3:
                themeRadio3.setChecked(true);
                break;
            case R.style.theme4:
                themeRadio4.setChecked(true);
                break;
            case R.style.theme5:
                themeRadio5.setChecked(true);
                break;
            case R.style.theme6:
                themeRadio6.setChecked(true);
                break;
        }


    }

    /**
     * Dialog builder in the SimpleDialog style, stretched to full width with wrap-content height
     * in onBuild; its positive and negative hooks show a short toast before the base handling.
     */
    private static class MyBuilder extends SimpleDialog.Builder {
        public MyBuilder() {
            super(R.style.SimpleDialog);
        }

        @Override
        protected Dialog onBuild(Context context, int style) {
            Dialog dialog = super.onBuild(context, style);
            dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return dialog;
        }



        @Override
        public void onPositiveActionClicked(DialogFragment fragment) {
            Toast.makeText(fragment.getDialog().getContext(), "Connected", Toast.LENGTH_SHORT).show();
            super.onPositiveActionClicked(fragment);
        }

        @Override
        public void onNegativeActionClicked(DialogFragment fragment) {
            Toast.makeText(fragment.getDialog().getContext(), "Cancelled", Toast.LENGTH_SHORT).show();
            super.onNegativeActionClicked(fragment);
        }
    }

    /**
     * Serves both the animation switch, matched by id, and the theme radios, matched by reference.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.switch_animation) {
            UserPrefs.getInstance(getActivity().getApplicationContext());
            UserPrefs.setAnimationEnabled(isChecked);
        } else {
            // Only a newly checked radio acts. Unchecking the other five calls back here with
            // isChecked false, which this test ignores, so the cascade stops after one level.
            if (isChecked) {
                if (themeRadio1 == compoundButton) {
                    themeRadio1.setChecked(true);
                    themeRadio2.setChecked(false);
                    themeRadio3.setChecked(false);
                    themeRadio4.setChecked(false);
                    themeRadio5.setChecked(false);
                    themeRadio6.setChecked(false);
                    selectedTheme = R.style.theme1;
                } else if (themeRadio2 == compoundButton) {
                    themeRadio1.setChecked(false);
                    themeRadio2.setChecked(true);
                    themeRadio3.setChecked(false);
                    themeRadio4.setChecked(false);
                    themeRadio5.setChecked(false);
                    themeRadio6.setChecked(false);
                    selectedTheme = R.style.theme2;
                } else if (themeRadio3 == compoundButton) {
                    themeRadio1.setChecked(false);
                    themeRadio2.setChecked(false);
                    themeRadio3.setChecked(true);
                    themeRadio4.setChecked(false);
                    themeRadio5.setChecked(false);
                    themeRadio6.setChecked(false);
                    selectedTheme = R.style.theme3;
                } else if (themeRadio4 == compoundButton) {
                    themeRadio1.setChecked(false);
                    themeRadio2.setChecked(false);
                    themeRadio3.setChecked(false);
                    themeRadio4.setChecked(true);
                    themeRadio5.setChecked(false);
                    themeRadio6.setChecked(false);
                    selectedTheme = R.style.theme4;
                } else if (themeRadio5 == compoundButton) {
                    themeRadio1.setChecked(false);
                    themeRadio2.setChecked(false);
                    themeRadio3.setChecked(false);
                    themeRadio4.setChecked(false);
                    themeRadio5.setChecked(true);
                    themeRadio6.setChecked(false);
                    selectedTheme = R.style.theme5;
                } else if (themeRadio6 == compoundButton) {
                    themeRadio1.setChecked(false);
                    themeRadio2.setChecked(false);
                    themeRadio3.setChecked(false);
                    themeRadio4.setChecked(false);
                    themeRadio5.setChecked(false);
                    themeRadio6.setChecked(true);
                    selectedTheme = R.style.theme6;
                }
            }
        }
    }
}
