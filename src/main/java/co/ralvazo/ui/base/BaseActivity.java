/*
 * Common setup for the app's activities: onCreate removes the window title, loads the default
 * shared preferences and resources into protected fields, lets a touch outside the window finish
 * the activity, keeps the background undimmed, inflates the subclass layout from getLayoutId and
 * installs its toolbar as the action bar.
 */
package co.ralvazo.ui.base;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import co.ralvazo.play.R;

/**
 * Base activity class - sets up the toolbar as the action bar.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected SharedPreferences preferences;

    protected Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView further down.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.resources = getResources();

        setFinishOnTouchOutside(true);
        //dont dim background
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        setContentView(getLayoutId());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        View mTitleView = findViewById(com.rey.material.R.id.title);
        if (mTitleView != null && mTitleView instanceof AppCompatTextView) {
            mTitleView.setVisibility(View.GONE);
        }
    }


    protected abstract int getLayoutId();
}
