/*
 * Shows the current profile picture full screen in a dialog with pinch-zoom. onCreateDialog sizes
 * the root view to the display and starts a Picasso load of MainActivity.PROFILE_IMAGE_URL into
 * the image view. It then wraps that view in a PhotoViewAttacher, whose update() is called again
 * when the load succeeds or fails.
 */
package com.dradelia.theplug.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.toolbox.ImageLoader;
import com.dradelia.theplug.R;
import com.dradelia.theplug.activities.MainActivity;
import com.dradelia.theplug.app.AppController;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ProfileImageDialogFragment extends DialogFragment {

    private String TAG = ProfileImageDialogFragment.class.getSimpleName();

    public static final String PROFILE_IMAGE_DIALOG_FRAGMENT_TAG = "dialog_fragment_profile_image";

    // Image loader from the app controller
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    Activity activity;
    ImageView popupImage;
    private ProgressBar popupProgressBar;
    private PhotoViewAttacher photoView;

    private int SELECT_FILE = 1;

    @Override
    public void onCancel (DialogInterface dialog){
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
        dialog.cancel();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        activity = getActivity();

        // build alert dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.dialog_profile_image, null);

        // The display size in pixels both fixes the root view's size and is the resize target
        // below; for example, on a 1080x1920 display, centerInside scales a 2000x1000 picture down
        // to 1080x540 and keeps its aspect ratio.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        rootView.setLayoutParams(new LinearLayout.LayoutParams(width, height));

        popupProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        popupImage = (ImageView) rootView.findViewById(R.id.popup_profile_image);
        // Whitespace in the URL becomes %20, so "my photo.jpg" is requested as "my%20photo.jpg".
        // Both NO_CACHE policies skip the cached copies, so every opening fetches the picture
        // again. The splash drawable shows while loading, the month image appears on failure, and
        // noFade swaps the picture in without an animation.
        Picasso.with(activity).load(MainActivity.PROFILE_IMAGE_URL.replaceAll("\\s", "%20"))
                .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE).resize(width, height)
                .centerInside().placeholder(R.drawable.theplug_black_splash).error(AppController.getMonthImageResource()).
                noFade().into(popupImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        photoView.update();
                    }

                    @Override
                    public void onError() {
                        photoView.update();
                    }
                });

        // Attached after the load has been requested. update() refreshes the zoom matrix for the
        // image view's current drawable: here the placeholder, and in the callback above the
        // picture or error image that replaces it.
        photoView = new PhotoViewAttacher(popupImage);
        photoView.update();

        dialog.setView(rootView);

        return dialog.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
