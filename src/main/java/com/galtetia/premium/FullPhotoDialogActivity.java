/*
 * Shows a full-screen photo from the "photo" extra, loaded with Picasso; tapping the photo opens
 * the first of the "links" that an activity can start. A "forceUpdate" value of "1" or "2" hides
 * the close button, and values other than empty or "0" block back. After a link is opened when
 * forceUpdate is empty or "0", returning to this screen posts CLOSE_FULL_PHOTO_DIALOG and
 * finishes. Every pause also posts that notification 10 ms later.
 */
package com.galtetia.premium;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.galtetia.premium.framework.notification.NotificationCenter;

import java.util.ArrayList;

public class FullPhotoDialogActivity extends AppCompatActivity{

    /**
     * forceUpdate starts as "" so its equalsIgnoreCase calls never see null when the extra is
     * missing.
     */
    private String photo,forceUpdate="";
    private ArrayList<String> links;
    private boolean isOpendLink;
    private static final String PhotoTag = "FullPhotoDialogActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_photo_dialog);
        // Stretches the window to fill the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final ImageView activity_cancel = (ImageView) findViewById(R.id.ivClose);
        activity_cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });
        ImageView iv =(ImageView)findViewById(R.id.ivPhoto);
        iv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                openLinks();
            }
        });
        Intent intent = getIntent();
        if(intent.hasExtra("photo") && intent.getStringExtra("photo")!=null){
            photo = intent.getStringExtra("photo");
        }
        if(intent.hasExtra("links") && intent.getStringArrayListExtra("links")!=null){
            links = intent.getStringArrayListExtra("links");
        }
        if(intent.hasExtra("forceUpdate") && intent.getStringExtra("forceUpdate")!=null){
            forceUpdate =intent.getStringExtra("forceUpdate");
        }

        // "1" or "2" hides the close button; any other value, including "" and "0", shows it.
        if(forceUpdate.equalsIgnoreCase("1") || forceUpdate.equalsIgnoreCase("2")){
            activity_cancel.setVisibility(View.GONE);
        }
        else{
            activity_cancel.setVisibility(View.VISIBLE);
        }
        ImageView ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
        // Cancels any earlier load with this tag before starting the new one into the same view.
        Picasso.with(this).cancelTag(PhotoTag);
        Picasso.with(this).load(photo).tag(PhotoTag)
            .into(ivPhoto);


    }

    @Override
    public void onBackPressed(){
        // Back only works when forceUpdate is empty or "0"; otherwise the press is ignored.
        if(TextUtils.isEmpty(forceUpdate) || forceUpdate.equalsIgnoreCase("0")){
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isOpendLink is set only when forceUpdate is empty or "0", so a forced dialog stays open
        // after returning from a link.
        if(isOpendLink){
            NotificationCenter.singleton().postNotification(null, NotificationCenter.NotificationID.CLOSE_FULL_PHOTO_DIALOG,null);
            finish();
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        // The Handler is tied to the thread running onPause, so the notification is posted on that
        // thread 10 ms after the pause.
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            NotificationCenter.singleton().postNotification(null, NotificationCenter.NotificationID.CLOSE_FULL_PHOTO_DIALOG,null);
        }, 10);
    }

    public void openLinks(){
        if(TextUtils.isEmpty(forceUpdate) || forceUpdate.equalsIgnoreCase("0")){
            // The flag is set before any link is tried, so it stays set even if no link manages to
            // open.
            isOpendLink = true;
        }

        // open the first link that can be started
        for (String url : links) {
            // The links are tried in order; if startActivity throws, for example because no app
            // can handle the link, the loop moves on to the next one, and the first one that
            // starts ends the loop.
            try{
                Intent i = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK starts the viewer in its own task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            }
            catch (Exception e){
                // try the next link
            }
        }
    }
}
