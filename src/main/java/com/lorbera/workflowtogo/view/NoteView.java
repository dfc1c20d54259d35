/*
 * Lets the user write a note and returns it to the calling activity as a result. Intent extras
 * choose between a plain note and a photo note: photo mode also shows a square thumbnail of the
 * photo at SAVED_PHOTO_PATH. onCreate fills the editor from the saved note extra.
 * onWindowFocusChanged adds padding once the photo has a width, and onClick puts the text under
 * NOTE or PHOTO_NOTE before finishing.
 */
package com.lorbera.workflowtogo.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorbera.workflowtogo.model.Photo;
import com.lorbera.workflowtogo.utils.Utils;

import eu.newish.workflowtogo.R;

public class NoteView extends SherlockActivity implements View.OnClickListener {
	private LinedEditText mNoteEditText;
	/**
	 * This is static and is overwritten from the intent on every onCreate. onClick reads it later
	 * to choose the result key.
	 */
	private static boolean PHOTO_MODE = false;
	private ImageView mPhotoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_note);
		super.onCreate(savedInstanceState);

		ActionBar mActionBar = getSupportActionBar();

		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setTitle(getResources().getString(R.string.action_bar_attach_note));
		mActionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));

		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.action_bar_note_view);

		mNoteEditText = (LinedEditText) findViewById(R.id.let_note);
		PHOTO_MODE = getIntent().getBooleanExtra("PHOTO_MODE", false);

		findViewById(R.id.btn_attach_note).setOnClickListener(this);
        String savedNote;
		if(PHOTO_MODE){
			savedNote = getIntent().getStringExtra("SAVED_PHOTO_NOTE");
			mPhotoView = (ImageView) findViewById(R.id.iv_photo);
			mPhotoView.setVisibility(View.VISIBLE);
            ImageView mPhotoClipView = (ImageView)findViewById(R.id.iv_photo_clip);
            mPhotoClipView.setVisibility(View.VISIBLE);

            final String photoPath = getIntent().getStringExtra("SAVED_PHOTO_PATH");
            // Without a path the photo views are still shown, but they stay empty.
            if(photoPath != null) {
				Bitmap bmp = preparePhoto(photoPath);
                mPhotoView.setImageBitmap(bmp);
            }
		}
		else{
			savedNote = getIntent().getStringExtra("SAVED_NOTE");
		}
        if(savedNote != null) {
            mNoteEditText.setText(savedNote);
        }
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// mPhotoView is only assigned in photo mode. Its width is only known after layout, which
		// is why the padding is applied here and not in onCreate.
		if(mPhotoView != null){
			int padding = Utils.densityIndependentPixels(10, this);
			// The right padding is the photo width plus 10 dp, so the text stays clear of the
			// photo.
			int paddingRight = mPhotoView.getWidth() + Utils.densityIndependentPixels(10, this);
			mNoteEditText.setPadding(
					padding,
					padding,
					paddingRight,
					padding);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				// Leaving through the home button finishes without calling setResult, so the
				// caller receives RESULT_CANCELED and no note.
				this.finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private Bitmap preparePhoto(String photoPath) {
		Photo photo = new Photo();

		// The photo is first scaled to the thumbnail size from Utils.
		Bitmap bitmap = photo.prepareForDisplay(photoPath, Utils.getFotoThumbnailSize(this));

		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();

		// Следим чтобы размер бітмапа всегда был квадратным
		if (bmpWidth < bmpHeight) {
			// The crop keeps the top-left square whose side is the shorter dimension: a 300x400
			// bitmap becomes 300x300 starting at 0,0.
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpWidth);
		} else {
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpHeight, bmpHeight);
		}

		return bitmap;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.btn_attach_note){
			String noteContent = mNoteEditText.getText().toString();
			if(noteContent != null){

				Intent dataIntent = new Intent();
				if(PHOTO_MODE){
					dataIntent.putExtra("PHOTO_NOTE", noteContent);
				}
				else{
					dataIntent.putExtra("NOTE", noteContent);
				}
				this.setResult(RESULT_OK, dataIntent);
			}
			this.finish();
		}
	}
}
