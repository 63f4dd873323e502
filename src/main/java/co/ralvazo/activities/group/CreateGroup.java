/*
 * Starts group creation: the user names the group, may pick a picture, and then moves on to
 * participant selection. A room id is generated once per screen instance and used both as the
 * photo name and as the SENDER_ID passed forward, so the picture and the later room share that id.
 * The screen finishes itself on the group-created broadcast.
 */
package co.ralvazo.activities.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import co.ralvazo.activities.AbstractPhotoActivity;
import co.ralvazo.main.AppConfig;
import co.ralvazo.play.R;
import co.ralvazo.utils.IdUtils;
import co.ralvazo.utils.ToastUtils;

public class CreateGroup extends AbstractPhotoActivity {


    private ImageView groupPicture;
    private EditText groupNameField;


    private String groupId;
    private static String logTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_room);
        logTag = this.getClass().getName();
        groupPicture = (ImageView) findViewById(R.id.create_room_pic);
        groupNameField = (EditText) findViewById(R.id.create_room_name);

        // For example, a generated id "abc" gives "abc@muc." followed by the server host. The id
        // stays fixed for the life of this screen.
        groupId = IdUtils.generateId().concat("@muc.").concat(AppConfig.serverHost);

        Log.i(logTag, "Group ID" + groupId);

        groupPicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setPhotoName(groupId);
                showImageSourceDialog();

            }
        });

        registerCloseReceiver();
    }


    private void registerCloseReceiver() {
        IntentFilter sendIntentFilter = new IntentFilter("KRONOS_ACTION_GROUP_CREATED");
        registerReceiver(closeReceiver, sendIntentFilter);
        Log.i(logTag, "Registered receiver for closing ..");
    }



    public void onBackClick(View view) {
        finish();
    }

    public void onNextClick(View view) {
        if (validateGroupName()) {

            // Trimmed here as in validateGroupName, so a name of only spaces is rejected and never
            // passed on.
            String groupName = groupNameField.getText().toString().trim();

            Intent selectParticipants = new Intent(this, AddGroupParticipants.class);
            selectParticipants.putExtra("GROUP_NAME", groupName);

            selectParticipants.putExtra("SENDER_ID",groupId);

            startActivity(selectParticipants);

        }
    }

    @Override
    public void finish() {
        super.finish();
        Log.w(logTag,"called finish");

    }


    private boolean validateGroupName() {

        boolean valid = true;

        String groupName = groupNameField.getText().toString().trim();

        if (groupName.isEmpty()) {

            ToastUtils.showToast(getApplicationContext(), getString(R.string.enter_group_name));

            valid = false;

        }
        return valid;
    }

    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(logTag, "Destroying create group screen");
            finish();

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(closeReceiver);
    }

    @Override
    public void onPhotoReady() {
        // imagePath and photoBitmap are inherited fields, set before this callback runs.
        Log.i(logTag, "Image has been created at " + imagePath);
        groupPicture.setImageBitmap(photoBitmap);
    }
}
