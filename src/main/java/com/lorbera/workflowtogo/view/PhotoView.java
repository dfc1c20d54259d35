/*
 * Shows a saved photo and its note, passed in as intent extras, and lets the user either keep it
 * or retake it. Retaking runs a chain of two results: the camera writes into the same file path
 * (request 1), then NoteView edits the note (request 2). On the second result the photo is
 * processed, stored in the shared static WorkflowDetailsFragment.mPhotoAttachments entry for this
 * step, and written back to disk before the activity finishes. mPhotoPath and mStepNr link the
 * three steps.
 */
package com.lorbera.workflowtogo.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.lorbera.workflowtogo.fragment.WorkflowDetailsFragment;
import com.lorbera.workflowtogo.utils.Constants;
import com.lorbera.workflowtogo.utils.Utils;

import eu.newish.workflowtogo.R;

import java.io.File;
import java.io.FileOutputStream;

public class PhotoView extends SherlockActivity implements android.view.View.OnClickListener {
	private TextView mPhotoNote;
	/**
	 * Path read from the SAVED_PHOTO extra; it is the file the camera overwrites and the file
	 * rewritten after processing. It is set to null once the note step returns.
	 */
	private String mPhotoPath;
	/**
	 * Index into WorkflowDetailsFragment.mPhotoAttachments that every update targets; it is 0 when
	 * the STEP_NR extra is absent.
	 */
	private int mStepNr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_photo);
		super.onCreate(savedInstanceState);
		ActionBar mActionBar = getSupportActionBar();
		mActionBar.setDisplayHomeAsUpEnabled(false);
		mActionBar.setHomeButtonEnabled(true);
		mActionBar.setTitle(getResources().getString(R.string.action_bar_photo));
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowCustomEnabled(true);
		mActionBar.setCustomView(R.layout.action_bar_photo_view);

		findViewById(R.id.btn_attach_photo).setOnClickListener(this);
		findViewById(R.id.btn_reattach_photo).setOnClickListener(this);

		mPhotoNote = (TextView) findViewById(R.id.tv_photo_element);
		mPhotoPath = getIntent().getStringExtra("SAVED_PHOTO");
		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, and
		// the ImageView then shows nothing.
		Bitmap bmp = BitmapFactory.decodeFile(mPhotoPath);
		String photonote = getIntent().getStringExtra("SAVED_PHOTO_NOTE");
		mStepNr = getIntent().getIntExtra("STEP_NR", 0);
		mPhotoNote.setText(photonote);

		ImageView photoView = (ImageView) findViewById(R.id.iv_photo_elem);
		photoView.setImageBitmap(bmp);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the camera capture started in onClick; request 2 is the NoteView started
		// below. Cancelled results fall through to super without changes.
		switch (requestCode) {
		case Constants.ATTACH_FOTO_REQUEST:
			if (resultCode == RESULT_OK) {
				if (mPhotoPath != null) {
					// The camera has already written the new image to mPhotoPath through
					// EXTRA_OUTPUT, so NoteView gets that same path in PHOTO_MODE together with
					// the note currently shown.
					Intent intent = new Intent(this, NoteView.class);
					intent.putExtra("SAVED_PHOTO_PATH", mPhotoPath);
					intent.putExtra("PHOTO_MODE", true);
					intent.putExtra("SAVED_PHOTO_NOTE", mPhotoNote.getText().toString());
					startActivityForResult(intent, Constants.ATTACH_FOTO_NOTE_REQUEST);
				}
			}
			break;
		case Constants.ATTACH_FOTO_NOTE_REQUEST:
			if (resultCode == RESULT_OK) {
				if (mPhotoPath != null) {
					// The bitmap returned here is used twice: it is encoded as base64 into the
					// attachment, and it is compressed at JPEG quality 100 over the original file.
					// The file on disk therefore ends up as the processed version.
					Bitmap bmp = WorkflowDetailsFragment.mPhotoAttachments[mStepNr].prepareForDisplay(mPhotoPath,
							300);
					if (bmp != null) {
						WorkflowDetailsFragment.mPhotoAttachments[mStepNr].mBinary = Utils.bmpToBase64(bmp);
						WorkflowDetailsFragment.mPhotoAttachments[mStepNr].mMimeType = "jpeg";
						WorkflowDetailsFragment.mPhotoAttachments[mStepNr].mPath = mPhotoPath;
						try {
							// The attachment fields are assigned before this write, so if the
							// write fails they stay updated and only a stack trace is printed.
							FileOutputStream out = new FileOutputStream(new File(mPhotoPath));
							bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				mPhotoPath = null;
				// The note is copied only when NoteView returned one; the activity then finishes
				// and the caller reads the updated attachment.
				String photoNoteContent = data.getStringExtra("PHOTO_NOTE");
				if (photoNoteContent != null) {
					WorkflowDetailsFragment.mPhotoAttachments[mStepNr].mNote = photoNoteContent;
				}
				finish();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_reattach_photo:
			// The capture intent targets the existing file, so a retake replaces the photo in
			// place and then continues with request 1.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mPhotoPath)));
			startActivityForResult(intent, Constants.ATTACH_FOTO_REQUEST);
			break;
		case R.id.btn_attach_photo:
			// Keeps the current attachment unchanged and closes the screen.
			finish();
			break;
		}
	}

}
