/*
 * Uses the inherited photo flow but ignores the finished photo.
 */
package co.ralvazo.activities;

public class SendFileActivity extends AbstractPhotoActivity{

    @Override
    public void onPhotoReady(){
    }
}
