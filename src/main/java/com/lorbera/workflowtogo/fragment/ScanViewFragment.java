/*
 * Turns camera preview frames into barcode results with the zbar ImageScanner and hands the first
 * non-empty decoded value to the hosting activity. onCreate builds the scanner and a CameraPreview
 * that gets this fragment as its frame callback and autoFocusCB as its focus callback. onResume
 * opens the camera and gives it to the preview, and onPause releases it. Each frame goes to
 * onPreviewFrame; a hit stops the preview, sets the activity result and, in a MainActivity host,
 * calls onScanResult. A menu item switches the flash between torch and off and holds a partial
 * wake lock while it is on.
 */
package com.lorbera.workflowtogo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorbera.workflowtogo.MainActivity;
import com.lorbera.workflowtogo.utils.CameraPreview;
import com.lorbera.workflowtogo.utils.Constants;
import com.lorbera.workflowtogo.utils.Utils;

import eu.newish.workflowtogo.R;

import java.util.List;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * ScanViewFragment provides realisation of core of barcode reader logic 
 */
public class ScanViewFragment extends SherlockFragment implements Camera.PreviewCallback {
	
	/**
	 * Held only between onResume and onPause and null outside that window, which the focus and
	 * torch paths check before use.
	 */
	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler mAutoFocusHandler;

	/**
	 * Cleared when a code is found or the camera is released; doAutoFocus stops rescheduling once
	 * it is false.
	 */
	private boolean mPreviewing = true;
	
	private ImageScanner mScanner;

	public static final String SCAN_RESULT = "SCAN_RESULT";
	public static final String SCAN_RESULT_TYPE = "SCAN_RESULT_TYPE";
	public static final String SCAN_MODES = "SCAN_MODES";
	
	private static final String WAKE_LOCK_TAG = "TORCH_WAKE_LOCK";
	/**
	 * Records what the torch was last asked to be; toggleLight and turnLightOff branch on it.
	 */
	private boolean lightOn;
	private PowerManager.WakeLock wakeLock;
	private View mControlsOverlay;
	
	/**
	 * Kept from onCreateOptionsMenu so the torch methods can swap the flash icon; they assume the
	 * menu already exists.
	 */
	private Menu mMenuInstance;
	
	static {
		// Runs once when the class is first loaded, so the native library is in place before
		// setupScanner creates an ImageScanner.
		System.loadLibrary("iconv");
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Without a camera the host activity is finished with RESULT_CANCELED, and none of the
		// scanner fields are set.
		if(!Utils.isCameraAvailable(getActivity())) {
			cancelRequest();
		} else {
			mAutoFocusHandler = new Handler();
			setupScanner();
			disablePhoneSleep();
			mPreview = new CameraPreview(getActivity(), this, autoFocusCB);	
			FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			// The preview is added to the activity's own content, not to a view returned by this
			// fragment.
			getActivity().addContentView(mPreview, mParams);
		}	
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.scanner, menu);
		mMenuInstance = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.flash:
				toggleLight();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Prevent the phone from sleeping, so we don't lose the last screen of our view
	 */
	private void disablePhoneSleep() {
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
	}	
	
	/**
	 * Use this in onCreate() to create and configure a new ImageScanner to be used with the camera
	 */
	public void setupScanner() {	
		// Each call replaces the scanner; onPreviewFrame uses this one instance for every frame.
		mScanner = new ImageScanner();
		// X and Y density
		mScanner.setConfig(0, 256, 3);
		mScanner.setConfig(0, 257, 3);
		// zbar symbol types to enable
		int[] symbols = { Symbol.QRCODE, Symbol.EAN8, Symbol.UPCE, Symbol.ISBN10, Symbol.UPCA, Symbol.EAN13,
				Symbol.ISBN13, Symbol.I25, Symbol.DATABAR, Symbol.DATABAR_EXP, Symbol.CODE93, Symbol.CODE128 };
		if(symbols != null){
			// disable all symbol types, then enable the listed ones
			mScanner.setConfig(Symbol.NONE, 0, 0); 
			for(int zbarFormat : symbols) {
				mScanner.setConfig(zbarFormat, 0, 1);
			}
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Camera.open() opens the first back-facing camera and returns null when there is none,
		// which ends the request.
		mCamera = Camera.open(); //You can use open(int) to use different cameras
		if(mCamera == null) {		
			cancelRequest();
		} else {
			// Set again on every resume because onPause clears it.
			mPreviewing = true;
			mPreview.setCamera(mCamera);
			addControlsOverlay();
			// A torch that was on when the screen paused is lit again on the new camera.
			if (lightOn) {
				turnLightOn();
			}
		}	
	}
		
		
	/**
	 *  use this to set the camera preview callback to null, stop the preview, and then release the Camera instance
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(mCamera != null) {
			// The torch goes out with the camera, and its wake lock is released; lightOn stays
			// set so that onResume lights it again.
			if (lightOn) {
				turnLightOff();
				lightOn = true;
			}
			// The preview and frame callbacks are detached and focus is cancelled before
			// stopPreview and release, so no frame or focus callback is handed a released camera.
			mPreview.setCamera(null);
			mCamera.cancelAutoFocus();
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			// With these cleared, doAutoFocus and the torch methods leave the camera alone until
			// the next onResume.
			mPreviewing = false;
			mCamera = null;			
		}		
	}
		
	/**
	 * Adds the scan controls overlay on top of the camera preview
	 */
	private void addControlsOverlay() {
		// Added once: after a pause the overlay is still on screen.
		if (mControlsOverlay != null && mControlsOverlay.getParent() != null) {
			return;
		}
		LayoutInflater controlInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View viewControl = controlInflater.inflate(R.layout.view_scan_controls_overlay, null);
		mControlsOverlay = viewControl;
		ViewGroup.LayoutParams layoutParamsControl = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getActivity().addContentView(viewControl, layoutParamsControl);
	}
	
	private void startWakeLock() {
		// The lock is created once and then reused; every torch-on acquires it and torch-off
		// releases it.
		if(wakeLock == null) {
			Log.d(Constants.APP_TAG, "wakeLock is null, getting a new WakeLock");
			PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
			Log.d(Constants.APP_TAG, "PowerManager acquired");
			// A partial wake lock keeps the CPU running, not the screen; the screen is kept on by
			// FLAG_KEEP_SCREEN_ON from disablePhoneSleep.
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG);
			Log.d(Constants.APP_TAG, "WakeLock set");
		}
		wakeLock.acquire();
		Log.d(Constants.APP_TAG, "WakeLock acquired");
	}
	
	private void stopWakeLock() {
		if(wakeLock != null) {
			wakeLock.release();
			Log.d(Constants.APP_TAG, "WakeLock released");
		}
	}
		
	private void toggleLight() {
	    if(lightOn) {
	        turnLightOff();
	    } else {
	        turnLightOn();
	    }
	}
		
	private void turnLightOn() {	
		// Set before the checks and reset only when the camera reports no flash modes at all.
		lightOn = true;
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			if (parameters != null) {
			    List<String> flashModes = parameters.getSupportedFlashModes();
			    if(flashModes == null) {
			    	Toast.makeText(getActivity(), getResources().getString(R.string.wtg_string20), Toast.LENGTH_LONG).show();
	            	Log.e(Constants.APP_TAG, "FLASH_MODE_TORCH not supported");
	            	lightOn = false;
			    } else {
				    String flashMode = parameters.getFlashMode();
				    Log.i(Constants.APP_TAG, "Flash mode: " + flashMode);
				    Log.i(Constants.APP_TAG, "Flash modes: " + flashModes);
				    // Nothing changes if torch is already the mode; otherwise torch is applied
				    // only when listed, and only then does the icon become flash_disable and the
				    // wake lock get taken.
				    if(!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
				        if(flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				            mCamera.setParameters(parameters);
				            mMenuInstance.findItem(R.id.flash).setIcon(R.drawable.flash_disable);	
				            startWakeLock();
				        } else {
				        	Toast.makeText(getActivity(), getResources().getString(R.string.wtg_string20), Toast.LENGTH_LONG).show();
			            	Log.e(Constants.APP_TAG, "FLASH_MODE_TORCH not supported");
				        }
				    }	
			    }
			}
		}
	}
		
	private void turnLightOff() {
	    // Acts only when the torch is marked on and clears the flag first, so of the calls from
	    // onDestroyView and onDestroy only the first gets past this check.
	    if(lightOn) {
	    	lightOn = false;
	        if (mCamera != null) {
	            Camera.Parameters parameters = mCamera.getParameters();
	            if (parameters != null) {	            	        
		            List<String> flashModes = parameters.getSupportedFlashModes();
		            String flashMode = parameters.getFlashMode();	             
		            if(flashModes != null) {
			            Log.i(Constants.APP_TAG, "Flash mode: " + flashMode);
		            	Log.i(Constants.APP_TAG, "Flash modes: " + flashModes);
			            // Mirrors turnLightOn: flash is set off only when it isn't off already and
			            // off is a supported mode, and only then are the icon and wake lock
			            // restored.
			            if(!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
			                if(flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
			                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			                    mCamera.setParameters(parameters);
			                    mMenuInstance.findItem(R.id.flash).setIcon(R.drawable.flash_enable);
			                    stopWakeLock();
			                } else {
			                	Log.e(Constants.APP_TAG, "FLASH_MODE_OFF not supported");
			                }
			            }
		            }
	            }
	        }
	    }
	}	
	
	/**
	 * If this gets called, then we were unable to load the camera on the phone, or something similar.
	 */
	public void cancelRequest() {
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
	}
			
	/**
	 * Use this to set the autofocus callback
	 */
	Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
        	// Each finished focus pass, whether or not it succeeded, schedules the next one second
        	// later, which gives a focus loop that runs until doAutoFocus sees no camera or
        	// mPreviewing false.
        	mAutoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };
 
    /**
     * Where we actually do the autofocus
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
			if(mCamera != null && mPreviewing) {
				try {
					// An exception here is printed and swallowed, and the loop ends because no
					// callback will schedule the next pass.
					mCamera.autoFocus(autoFocusCB);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
        }
    };    
    
	/**
	 * This is the callback that handles each preview frame.  
	 * It sends the preview frames to the scanner library to scan barcodes that the library finds.
	 */
    public void onPreviewFrame(byte[] data, Camera camera) {    	
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
		// The raw preview bytes are scanned as a Y800 (8-bit greyscale) image at the current
		// preview size.
		Image barcode = new Image(size.width, size.height, "Y800");
		barcode.setData(data);
		int result = mScanner.scanImage(barcode);
		// A non-zero scan result means at least one symbol was found; focus, the frame callback
		// and the preview are stopped at once so no later frame is scanned.
		if (result != 0) {
			mCamera.cancelAutoFocus();
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mPreviewing = false;
			SymbolSet syms = mScanner.getResults();
			// Only the first symbol with non-empty data is reported. If every symbol is empty, no
			// result is set, but the preview stays stopped.
			for (Symbol sym : syms) {
				String symData = sym.getData();
				if (!TextUtils.isEmpty(symData)) {
					Intent dataIntent = new Intent();
					dataIntent.putExtra(SCAN_RESULT, symData);
					dataIntent.putExtra(SCAN_RESULT_TYPE, sym.getType());
					// The result intent carries the decoded text under SCAN_RESULT and the zbar
					// symbol type under SCAN_RESULT_TYPE.
					getActivity().setResult(Activity.RESULT_OK, dataIntent);
					if(getActivity() instanceof MainActivity) {
						MainActivity mainActivity =  (MainActivity)getActivity();
						// A MainActivity host also gets the value directly, while any other host
						// gets it through the activity result, delivered as it finishes.
						mainActivity.onScanResult(symData);
					} else {
						getActivity().finish();
					}
					break;
				}
			}
		}
	}
	
	@Override
	public void onDestroyView() {
		turnLightOff();
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		turnLightOff();
		super.onDestroy();
	}
}
