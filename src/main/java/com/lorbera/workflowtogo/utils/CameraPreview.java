package com.lorbera.workflowtogo.utils;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface that shows the camera preview for the scanner. The camera is handed in with setCamera
 * (null when it is released); the preview runs while both a camera and the surface exist, each
 * frame goes to the preview callback, and one focus pass is started with the focus callback,
 * which schedules the next ones itself.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera mCamera;
	private Camera.PreviewCallback mPreviewCallback;
	private Camera.AutoFocusCallback mAutoFocusCallback;
	private boolean mSurfaceReady = false;

	public CameraPreview(Context context, Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback autoFocusCallback) {
		super(context);
		mPreviewCallback = previewCallback;
		mAutoFocusCallback = autoFocusCallback;
		getHolder().addCallback(this);
	}

	/**
	 * Takes the camera to show; frames go to the preview callback from now on, and the preview
	 * starts at once when the surface already exists, else when it is created.
	 */
	public void setCamera(Camera camera) {
		mCamera = camera;
		if (mCamera != null) {
			mCamera.setPreviewCallback(mPreviewCallback);
			if (mSurfaceReady) {
				startPreview();
			}
		}
	}

	private void startPreview() {
		try {
			mCamera.setPreviewDisplay(getHolder());
			mCamera.setPreviewCallback(mPreviewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(mAutoFocusCallback);
		} catch (Exception e) {
			Log.e(Constants.APP_TAG, "Camera preview failed: " + e.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		if (mCamera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview is restarted on the changed surface.
		if (mCamera != null && holder.getSurface() != null) {
			mCamera.stopPreview();
			startPreview();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceReady = false;
		// The camera itself is stopped and released by its owner.
	}
}
