package com.lorbera.workflowtogo.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.draw.LineSeparator;
import com.lorbera.workflowtogo.model.Element;
import com.lorbera.workflowtogo.model.Integration;
import com.lorbera.workflowtogo.model.LogEntry;
import com.lorbera.workflowtogo.model.LogEntryUpdateStep;
import com.lorbera.workflowtogo.model.Organization;
import com.lorbera.workflowtogo.model.RequestQueueElement;
import com.lorbera.workflowtogo.model.Role;
import com.lorbera.workflowtogo.model.Step;
import com.lorbera.workflowtogo.model.StepEntryData;
import com.lorbera.workflowtogo.model.Togo;
import com.lorbera.workflowtogo.model.Workflow;
import com.lorbera.workflowtogo.model.WorkflowEntryData;
import com.lorbera.workflowtogo.model.Workspace;

import eu.newish.workflowtogo.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;

/**
 * Class for saving and exchanging data in application.
 * It is a bridge between activities and cache service.
 * It is responsible for caching all data so application may
 * work also in offline mode.
 *
 */
public class Utils {

	private static final String DISABLE_START_WORKFLOW_DIALOG_ENTRIES = "disable_start_workflow_dialog_entries";
	
	private static final String DISABLE_FINISH_WORKFLOW_DIALOG_ENTRIES = "disable_finish_workflow_dialog_entries";
	
	private static final String DISABLE_FINISH_WORKFLOW_WITHOUT_ALL_STEPS_DIALOG_ENTRIES = "disable_finish_workflow_without_all_steps_dialog_entries";
	
	private static final String PODIO_ENABLED = "podio_enabled";
	
	private static final String DISABLE_LOCATION_DISABLED_ERROR = "disable_location_disabled_error";
	
	private static final String INTEGRATIONS = "integrations";
	
	private static final String PODIO_WORKSPACES = "workspaces";
	
	private static final String REQUEST_QUEUE = "request_queue";
	
	private static final Object queueLock = new Object();
	
	/**
	 * Logging message with application tag.
	 */
	public static void log(String msg) {
		Log.i(Constants.APP_TAG, msg);
	}
	
	/**
	 * Create directories for cached data nad files.
	 */
	public static void createResourcesDirectories() {
		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/workflow-to-go/");
		dir.mkdir();
		File cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/workflow-to-go/cache/");
		cache.mkdir();
		File photo = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/workflow-to-go/cache/photo");
		photo.mkdir();
	}
	
	public static boolean isConnectionWithNetwork (Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connManager != null)
		{
		
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        if (netInfo != null) {
			Log.i("", "NETWORK: " +netInfo.getTypeName());
			
        	return netInfo.isConnectedOrConnecting();
        }
	    return false;
		}
	    else return false;

	}
	



	/**
	 * When layout have some wrong elements resolution we can use this method to
	 * calculate correct resolution for device.
	 */
	public static int densityIndependentPixels(int pixels, Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		float logicalDensity = metrics.density;
		return (int) (pixels * logicalDensity + 0.5);
	}

	/**
	 * Photo thumbnail size chosen from the screen width.
	 *
	 * @param context
	 */
	public static int getFotoThumbnailSize(Context context) {
		float width = context.getResources().getDisplayMetrics().widthPixels;
		if(width >= 600) {
			return 130;
		}
		else if(width >= 480){
			return 110;
		}
		return 80;
	}
	
	public static boolean isCameraAvailable(Context context) {
		return context.getPackageManager()
		.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	/**
	 * Function for checking is camera flash available for use on current device
	 * in current state.
	 *
	 * @param context
	 */
	public static boolean isCameraFlashAvailable(Context context) {
		return context.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	/**
	 * Function for getting Mac Address from WifiManager.
	 *
	 * @param context
	 *
	 * @return And's Mac Address.
	 */
	public static String getMacAddress(Context context) {
		String mac_address = null;
		if (Build.PRODUCT.equals("sdk_x86")) {
			mac_address = "F9AE9C2FA16D41A88CA0092A12BC801F";

		}
		else {
			WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		    String macAddress = wimanager.getConnectionInfo().getMacAddress();
		    if (macAddress == null) {
		        mac_address = null;
		    } else {
		        mac_address = macAddress ;
		    }
	  
	    }
		return mac_address;	
	}

	/**
	 * Set MAC addres from device as UDID if saved UDID value
	 * is null.
	 *
	 * @param context
	 */
	public static boolean generateUdid2(Context context) {
		if (getUdid(context) == null) {
			String udid = getMacAddress(context);
			if (udid != null) {
				udid = udid.replace(":", "");
				putValueToSPreffs(context, "udid", udid);
				return true;
	        } else {
	        	return false;
	        }
		}
		return true;
	}

	/**
	 * Getting boolean value from shared preferences for
	 * determine device state (locked or unlocked).
	 *
	 * @param context
	 *
	 * @return boolean
	 */
	public static boolean isDeviceUnlocked(Context context) {
		return getBooleanFromSPreffs(context, "isDeviceUnlockedForAnyOrganization");
	}

	/**
	 * Generating UDID base on Secure.ANDROID_ID if saved UDID value
	 * is null.
	 *
	 * @param context
	 */
	public static void generateUdid(Context context) {
		if (getUdid(context) == null) {
			String udid = android.provider.Settings.Secure.getString(
					context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
			putValueToSPreffs(context, "udid", udid);
		}
    }

	/**
	 * Saving given UOID if no UOID value is saved yet.
	 *
	 * @param context
	 * @param uoid
	 */
	public static void generateUoid(Context context, int uoid) {
		if (getUoid(context) == 0) {
			putValueToSPreffs(context, "currently_used_uoid", uoid);
		}
	}
	
	
	/**
	 * @return Return Udid from Shared Preferences
	 */
	public static String getUdid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("workflow-to-go", Context.MODE_PRIVATE);
        return sp.getString("udid", null);
	}
	
	/**
	 * @return Return UOID from Shared Preferences
	 */
	public static int getUoid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("workflow-to-go", Context.MODE_PRIVATE);
        return sp.getInt("currently_used_uoid", 0);
	}
	
	/**
	 * @return Return RID from Shared Preferences
	 */
	public static int getRid(Context context) {
        SharedPreferences sp = context.getSharedPreferences("workflow-to-go", Context.MODE_PRIVATE);
        return sp.getInt("currently_used_rid", 0);
	}
	
	/**
	 * Saving owner and email to Shared Preferences
	 *
	 */
	public static void saveUserData(Context context, String owner, String email) {
		SharedPreferences sp = context.getSharedPreferences("workflow-to-go", Context.MODE_PRIVATE);
		Editor spEditor = sp.edit();
		spEditor.putString("owner", owner);
		spEditor.putString("email", email);
		spEditor.commit();
	}
	
	/**
	 * Getting string value from Shared Preferences
	 *
	 * @param context
	 *
	 * @param key
	 */
	public static String getStringFromSPreffs(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("workflow-to-go", Context.MODE_PRIVATE);
		return sp.getString(key, null);
	}

	/**
	 * Getting int value from Shared Preferences
	 *
	 * @param context
	 *
	 * @param key
	 */
	public static int getIntegerFromSPreffs(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("workflow-to-go", Context.MODE_PRIVATE);
		return sp.getInt(key, -1);
	}

	/**
	 * Getting boolean value from Shared Preferences.
	 *
	 * @param context
	 *
	 * @param key
	 */
	public static boolean getBooleanFromSPreffs(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("workflow-to-go", Context.MODE_PRIVATE);
		return sp.getBoolean(key, false);
	}
	
	/**
	 * Getting long value from Shared Preferences
	 *
	 * @param context
	 *
	 * @param key
	 */
	public static long getLongFromSPreffs(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences("workflow-to-go", Context.MODE_PRIVATE);
		return sp.getLong(key, 0);
	}

	/**
	 * Method used for saving values to shared preferences.
	 * It is an template method to make it more universal.
	 *
	 * @param context
	 *
	 * @param key
	 * @param value
	 */
	public static <T> void putValueToSPreffs(Context context, String key, T value) {
        SharedPreferences sp = context.getSharedPreferences("workflow-to-go", Context.MODE_PRIVATE);
		Editor spEditor = sp.edit();
		if (value instanceof Integer) {
			spEditor.putInt(key, (Integer) value);
		} else if (value instanceof String) {
			spEditor.putString(key, (String) value);
		} else if (value instanceof Boolean) {
			spEditor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			spEditor.putLong(key, (Long) value);
		}
		spEditor.commit();
	}

	/**
	 * Saving string to cache as file in external storage.
	 *
	 * @param json
	 * @param filename
	 */
	public static void saveToCache(String json, String filename) {
		
		if(json != null) {
			String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/workflow-to-go/cache/";
			File file = new File(path + filename);
			if (file.exists()) {
				file.delete();
			}
			 
			try {
				file.createNewFile();
				FileWriter fw = new FileWriter(file); 
				try {
					fw.write(json);
				} finally {
					fw.close();
				}
			} catch (IOException e) {
				// A file cut off by a failed write would read back as no list at all, so it goes.
				file.delete();
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * @param filename
	 * @return String content from external cached file
	 */
	public static String getFromCache(String filename) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/workflow-to-go/cache/";
		File file = new File(path + filename);
		if (file.exists()) {
			String result = "";
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				String line;
				while ((line = reader.readLine()) != null) {
					result += line;
				}
				reader.close();
				
				if(result != null)
				return result;
				
			} catch (Exception e) {
			    e.printStackTrace();
			}

		}

		return null;
	}
	
	/**
	 * Removing external cached file.
	 *
	 * @param filename
	 */
	public static void removeFromCache(String filename) {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/workflow-to-go/cache/";
		File file = new File(path + filename);
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * @param mTogos
	 * @return ArrayList<Togo> sorted alphabetically
	 */
	public static ArrayList<Togo> getTogosSortedByTitle(ArrayList<Togo> mTogos) {
		ArrayList<Togo> list = null;
		if(mTogos != null) {
			list = new ArrayList<Togo>();
			list.addAll(mTogos);
			Collections.sort(list, new CustomComparator());
		}
		return list;
	}
	
	
	/**
	 * @param mTogos
	 * @return ArrayList<Togo> sorted by keywords
	 */
	public static ArrayList<Togo> getTogosSortedByKeyword(ArrayList<Togo> mTogos) {
		if(mTogos != null) {
			ArrayList<String> mKeywords = getAllKeywords(mTogos);
			if(mKeywords != null) {
				ArrayList<Togo> list = new ArrayList<Togo>();
				for (String s : mKeywords) {
					Togo mKeyTogo = new Togo();
					mKeyTogo.mDescription = "KEY";
					mKeyTogo.mTitle = s;
					list.add(mKeyTogo);
					for (Togo t : mTogos) {
						if(t.mKeywords != null) {
							for (String tk : t.mKeywords) {
								if(tk.equals(s)) {
									list.add(t);
								}
							}
						}
					}
				}
				return list;
			}
		}
		
		return null;
	}
	
	/**
	 * @param mTogos
	 * @return list of all keywords from all Togos.
	 */
	private static ArrayList<String> getAllKeywords(ArrayList<Togo> mTogos) {
		ArrayList<String> list = null;
		if(mTogos != null) {
			HashSet<String> mKeywordsSet = new HashSet<String>();
			list = new ArrayList<String>();
			for (Togo t : mTogos) {
				if(t.mKeywords != null )
				mKeywordsSet.addAll(t.mKeywords);
			}
			list.addAll(mKeywordsSet);
			Collections.sort(list);
		}
		return list;
	}
	
	/**
	 * Adding to "base" resource last activated user 
	 * ID and ROLE ID for access to correct cached resources
	 * in possible multiple accounts in application. 
	 *
	 * @param resourceBaseName
	 */
	public static String generateResourceName(Context context, String resourceBaseName, boolean withRidSufix) {
		if (withRidSufix) {
			return resourceBaseName + "_" + Utils.getUoid(context) + "_" + Utils.getRid(context);
		} else {
			return resourceBaseName + "_" + Utils.getUoid(context);
		}
	}
	
	private static String getPhotoName(Workflow w, Step wStep) {
		String pName = w.mTitle + "_" + wStep.mTitle;
		pName = pName.toLowerCase(Locale.getDefault()).replaceAll("[^0-9a-zA-Z_]+", "");	
		return pName + ".jpg";
	}

	/**
	 * Creating external File for saving the photo of a workflow step
	 *
	 * @param context
	 *
	 * @throws IOException
	 */
	public static File createPhotoFile(Context context, final Workflow w, final Step wStep) throws IOException {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/workflow-to-go/cache/photo";
		String pn = getPhotoName(w, wStep);
		return new File(path, pn);
	}
	
	/**
	 * Removing all cached photo files
	 */
	public static void clearPhotoCache() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/workflow-to-go/cache/photo";
		File f = new File(path);
		if(f.exists()) {
			File files[] = f.listFiles();
			if(files != null) {
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}
		}
	}

	/**
	 * Convert Bitmap image to Base64 string.
	 *
	 * @param bmp the bmp
	 */
	public static String bmpToBase64(Bitmap bmp){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * Convert Base64 string to Bitmap image.
	 *
	 * @param s Base64 encoded image
	 */
	public static Bitmap base64ToBitmap(String s) {

		byte[] imageAsBytes = Base64.decode(s.getBytes(), Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

	}
	
	
	/**
	 * Returning cached list of all Togos on current account.
	 *
	 * @return ArrayList<Togo> - List of Togos.
	 */
	public static ArrayList<Togo> getAllTogos(Context context) {
		String cachedTogosList = Utils.getFromCache(Utils.generateResourceName(context, "togos", true));
		ArrayList<Togo> list = null;
		if (cachedTogosList != null) {
			list = ResponseParser.parseTogosList(cachedTogosList);
			if (list != null && list.size() > 0) {
				return list;
			}
		}
		return null;
	}
	
	/**
	 * Removing all cached Togos from current account. 
	 */
	public static void removeAllTogos(Context context) {
		Utils.removeFromCache(Utils.generateResourceName(context, "togos", true));
	}
	
	/**
	 * Getting all Favorite Togos for current account.
	 *
	 * @return ArrayList<Togo> - fovorite Togo list.
	 */
	public static ArrayList<Togo> getFavoritesTogos(Context context) {
		String cachedTogosFavoritesList =  Utils.getFromCache(Utils.generateResourceName(context, "togosFavorites", true));
		ArrayList<Togo> list = null;
		if (cachedTogosFavoritesList != null) {
			list = ResponseParser.parseTogosList(cachedTogosFavoritesList);
			if (list != null && list.size() > 0) {
				for (Togo t : list) {
					t.mIsOnFavoritesList = true;
				}
				return list;
			}
		}
		return null;
	}
	
	/**
	 * Getting all Favorite Togos array for current account with specific roleId.
	 * 
	 * @param context
	 * @param roleId ID of role related to favorite ToGo objects
	 */
	public static ArrayList<Togo> getFavoritesTogosWithRoleId(Context context, int roleId) {
		String cachedTogosFavoritesList =  Utils.getFromCache(Utils.generateResourceName(context, "togosFavorites", true));
		ArrayList<Togo> mTogosFavoriteList = null;
		ArrayList<Togo> list = null;
		if (cachedTogosFavoritesList != null) {
			mTogosFavoriteList =  ResponseParser.parseTogosList(cachedTogosFavoritesList);
			list = new ArrayList<Togo>();
			if (mTogosFavoriteList != null && mTogosFavoriteList.size() > 0) {
				for (Togo t : mTogosFavoriteList) {
					if(t.roleIdOnFavoritesList == roleId) {
						t.mIsOnFavoritesList = true;
						list.add(t);
					}
				}
				return list;
			}
		}
		return null;
	}
	
	/**
	 * Removing all Favorite Togos from current account.
	 */
	public static void removeFavoritesTogos(Context context) {
		Utils.removeFromCache(Utils.generateResourceName(context, "togosFavorites", true));
	}
	
	/**
	 * Adding/setting all Favorites Togos for current roleId.
	 */
	public static void addTogoToFavorites(Context context, Togo mTogo, int roleId) {
		ArrayList<Togo> mTogoFavoritesList= Utils.getFavoritesTogos(context);
		if(mTogoFavoritesList == null) {
			mTogoFavoritesList = new ArrayList<Togo>();
		}
		mTogo.roleIdOnFavoritesList = roleId;
		mTogoFavoritesList.add(mTogo);
		String updatedTogosFavoritesList = new Gson().toJson(mTogoFavoritesList);
		Utils.saveToCache(updatedTogosFavoritesList, Utils.generateResourceName(context, "togosFavorites", true));
	}
	
	/**
	 * Method to remove favorite ToGo object for specific roleId
	 * 
	 * @param context
	 * @param mTogo ToGo object to be removed
	 * @param roleId Role id for which the ToGo object has to be removed
	 */
	public static void removeTogoFromFavorites(Context context, Togo mTogo, int roleId) {
		ArrayList<Togo> mTogoFavoritesList= Utils.getFavoritesTogos(context);
		if(mTogoFavoritesList != null) {
			for (Togo t : mTogoFavoritesList) {
				if(t.mId == mTogo.mId) {
					if(t.roleIdOnFavoritesList == roleId) {
						mTogoFavoritesList.remove(t);
						String updatedTogosFavoritesList = new Gson().toJson(mTogoFavoritesList);
						Utils.saveToCache(updatedTogosFavoritesList, Utils.generateResourceName(context, "togosFavorites", true));
						break;
					}
				}
			}		
		}
	}
	
	/**
	 * Method to remove all ToGo objects, that are saved as favorite for specific roleId
	 * 
	 * @param context
	 * @param togos New list of ToGo objects from backend
	 * @param roleId Role id for which the ToGo objects has to be removed
	 */
	public static void removeUnpublishedTogosFromFavourites(Context context, ArrayList<Togo> togos, int roleId) {
		ArrayList<Togo> oldList = Utils.getFavoritesTogos(context);
		if(oldList != null && togos != null) {
			for (Togo t : oldList) {
				boolean found = false;
				for (int i = 0; i < togos.size(); i++) {
					if(togos.get(i).mId == t.mId) {
						found = true;
						break;
					}
				}
				if(!found) {
					Utils.removeTogoFromFavorites(context, t, roleId);
				}
			}
		}
	}
	
	/**
	 * Getting cached Log list for current account. All Finished, 
	 * In Progress, Not Begun Workflows as LogEntry objects.
	 *
	 * @return ArrayList<LogEntry>
	 */
	public static ArrayList<LogEntry> getEntriesList(Context context) {
		String cachedEntriesList = Utils.getFromCache("entries");
		ArrayList<LogEntry> list = null;
		if (cachedEntriesList != null) {
			list = ResponseParser.parseEntriesList(cachedEntriesList);
			if (list != null && list.size() > 0) {
				return list;
			}
		}
		return null;
	}
	
	/**
	 * @param uoid
	 * 
	 * update organization with email and owner
	 */
	public static void updateOrganizationWithID(Context context, ArrayList<Organization> organizations, int uoid, String owner, String email) {
		if(organizations != null) {
			for (Organization o : organizations) {
				if(o.mId == uoid) {
					o.mEmail = email;
					o.mOwner = owner;
					Utils.saveToCache(new Gson().toJson(organizations), "organizations");
					break;
				}
			}
		}
	}
	
	/**
	 * Replacing modified ToGos on original list.
	 *
	 * @param mTogosList
	 * @param mDataList
	 */
	public static void replaceTogosOnList(ArrayList<Togo> mTogosList, ArrayList<Togo> mDataList) {
		if (mDataList != null && mTogosList != null) {
			for (Togo ft : mDataList) {
				for (int i = 0; i < mTogosList.size(); i++) {
					if (mTogosList.get(i).mId == ft.mId) {
						mTogosList.set(i, ft);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Removing Togo from the cached Togos list.
	 * @param context 
	 * @param mTogo to be removed
	 */
	public static void removeTogo(Context context, Togo mTogo) {
		ArrayList<Togo> mTogos = getAllTogos(context);
		if (mTogos != null) {
			for (Togo t : mTogos) {
				if (t.mId == mTogo.mId) {
					mTogos.remove(t);
					String updatedTogosList = new Gson().toJson(mTogos);
					Utils.saveToCache(updatedTogosList , Utils.generateResourceName(context, "togos", true));
					break;
				}
			}
		}
	}
	
	/**
	 * Removing not asigned Togos from list.
	 *
	 * @param mTogosList
	 * @param mDataList
	 */
	public static ArrayList<Togo> removeUnusedTogos(ArrayList<Togo> mTogosList, ArrayList<Togo> mDataList) {
		ArrayList<Togo> mAfterRemove = new ArrayList<Togo>();
		if (mDataList != null && mTogosList != null) {
			for (Togo t : mTogosList) {
				for (int i = 0; i < mDataList.size(); i++) {
					if (mDataList.get(i).mId == t.mId) {
						Togo tar = mDataList.get(i);
						tar.mIsOnFavoritesList = t.mIsOnFavoritesList;
						tar.mDate = t.mDate;
						tar.mIsScanned = t.mIsScanned;
						mAfterRemove.add(tar);
						break;
					}
				}
			}
		}
		
		return mAfterRemove;
	}
	
	/**
	 * @param mRoles
	 *
	 * @return list of roles names from Roles objects or null if mRoles is null.
	 */
	public static ArrayList<String> getRolesNamesList(ArrayList<Role> mRoles) {
		ArrayList<String> list = null;
		if(mRoles != null) {
			list = new ArrayList<String>();
			for (Role role : mRoles) {
				list.add(role.mRole);
			}
		}
		
		return list;
	}
	
	/**
	 * Showing alert dialog with message for user and positive button with no action.
	 */
	public static void showAlertDialog(Context context, int id_title, int id_message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(id_message))
               .setCancelable(true)
               .setTitle(context.getString(id_title))
               .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * Saving current spinner position for roles of the current organization.
	 *
	 * @param context
	 * @param position
	 */
	public static void setRolePosition(Context context, int position) {
		int uoid = getIntegerFromSPreffs(context, "currently_used_uoid");
	    putValueToSPreffs(context, "currently_used_role_spinner_pos"+uoid, position);
	}
	
	/**
	 * Getting saved position of roles Spinner.
	 *
	 * @return int
	 */
	public static int getRolePosition(Context context) {
		int uoid = getIntegerFromSPreffs(context, "currently_used_uoid");
		int position = getIntegerFromSPreffs(context, "currently_used_role_spinner_pos"+uoid);
		if(position == -1 ) {
			position = 0;
		}
		return position;
	}

	/**
	 * Creating PDF from params and send to different targets using Intent.
	 *
	 * @param context
	 * @param steps
	 * @param stepCount
	 * @param title
	 * @throws FileNotFoundException
	 * @throws DocumentException
	 */
	public static void createAndSendPDFSimple(Context context, ArrayList<LogEntryUpdateStep> steps, int stepCount, String title) 
			throws FileNotFoundException, DocumentException {
				
			createAndSendPDF(context, null, steps, stepCount, title, null, null, null, null);
	} 
	
	/**
	 * Creating PDF from params and send to different targets using Intent.
	 *
	 * @param context
	 * @param workflow
	 * @param title
	 * @throws FileNotFoundException
	 * @throws DocumentException
	 */
	public static  void createAndSendPDFComplex(Context context, WorkflowEntryData workflow, String title, 
			String origin, String role, String created, String ended) 
			throws FileNotFoundException, DocumentException {
		
		
		createAndSendPDF(context, workflow, null, 0, title, origin, role, created, ended);
		
	}
	
	@SuppressWarnings("unused")
	private static void createAndSendPDF(Context context, WorkflowEntryData workflow, 
			ArrayList<LogEntryUpdateStep> steps, int stepCount, String title, String origin, String role, String created, String ended) 
			throws FileNotFoundException, DocumentException {
		
		File pdfFile = getPdfFile(title);
		Document document = new Document();
	    PdfWriter.getInstance(document, new FileOutputStream(pdfFile)); 
	    document.open();  

	    Font bold = new Font(Font.FontFamily.HELVETICA);
	    bold.setStyle(Font.BOLD);
	    
	    if(origin != null)  document.add(new Paragraph(origin, bold));  

	    if(role != null) document.add(new Paragraph(role, bold));  
	    
	    document.add(new Paragraph(title, bold));  
	     
	    if(created != null)  document.add(new Paragraph(created.replace("T", " ").replace("+01:00", "").replace("+02:00", ""), bold));  
	
	    if(ended != null)  document.add(new Paragraph(ended.replace("T", " ").replace("+01:00", "").replace("+02:00", ""), bold));
	    
	    if(workflow != null) {
	    	document.add(new Paragraph("Steps (" + workflow.mSteps.size() + "/" + workflow.mStepCount + "):", bold));   	
			for (StepEntryData step : workflow.mSteps) {			
				document.add(new Paragraph(step.title, bold));
				document.add(Chunk.NEWLINE);
				document.add(new LineSeparator());
				for (Element element : step.elements) {				
					document.add(new Paragraph(element.label.replace("_", " "), bold));			
					if(element.values != null)
					for (String value : element.values) {
						Paragraph labelMsg;
						if(value == null ) {
							labelMsg = new Paragraph("");
						} else {
							labelMsg = new Paragraph(value.replace("_", " "));
						}		
						document.add(labelMsg);						
				   }
				}
				
				if(step.note != null)
				document.add(new Paragraph(step.note));
				
				if(step.image.binary != null) {
					byte[] imageAsBytes = Base64.decode(step.image.binary, Base64.DEFAULT);
					try {
						Image img = Image.getInstance(imageAsBytes);
					    img.scalePercent(50);
					    img.setAlignment(Image.ALIGN_LEFT);
					    document.add(img); 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if(step.image.note != null)
				document.add(new Paragraph(step.image.note));
			}
	    } else {			
	    	document.add(new Paragraph("Steps (" + steps.size() + "/" + stepCount + "):", bold));   
	    	for (LogEntryUpdateStep step : steps) {
	    		document.add(new Paragraph(step.mTitle, bold));
	    	}	
	    }
	    
	    Intent email = new Intent(Intent.ACTION_SEND);
	    email.setType("message/rfc822");
	    email.putExtra(Intent.EXTRA_SUBJECT, title);
		Uri export = Uri.fromFile(pdfFile);
		email.putExtra(Intent.EXTRA_STREAM, export);   
		try {
		    context.startActivity(Intent.createChooser(email, "Send mail"));
		} catch (android.content.ActivityNotFoundException ex) {
		    Toast.makeText(context, R.string.wtg_alert_dialog_error_no_email_client, Toast.LENGTH_SHORT).show();
		}
	    document.close();  		
	}

	/**
	 * Resolving the PDF file for given title inside external storage directory.
	 *
	 * @param title
	 * @throws FileNotFoundException when the file would be outside the directory
	 */
	private static File getPdfFile(String title) throws FileNotFoundException {
		File base = Environment.getExternalStorageDirectory();
		File file = new File(base, title + ".pdf");
		boolean inside;
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			inside = file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			inside = false;
		}
		if (!inside) {
			throw new FileNotFoundException(file.getPath());
		}
		return file;
	}
	
	 /**
	 * Getting saved list of entries ID's for which start Wortkflow dialog shouldn't appear.
	 *
	 * @param context
	 */
	public static ArrayList<Integer> getDisabledStartWorkflowDialogEntries(Context context) {
		 Gson gson = new Gson();
		 Type listType = new TypeToken<ArrayList<Integer>>(){}.getType();
	     String json = Utils.getStringFromSPreffs(context, DISABLE_START_WORKFLOW_DIALOG_ENTRIES);
		 return json != null ? gson.fromJson(json, listType) : new ArrayList<Integer>();
	 }

	/**
	 * Save if user disable start Workflow alert dialog and not to show it
	 * again.
	 *
	 * @param context
	 * @param id
	 */
	public static void setDisabledStartWorkflowDialogEntry(Context context, int id) {
		ArrayList<Integer> old = getDisabledStartWorkflowDialogEntries(context);
		old.add(id);
		Utils.putValueToSPreffs(context, DISABLE_START_WORKFLOW_DIALOG_ENTRIES, new Gson().toJson(old));
	}

	/**
	 * Getting saved list of entries ID's for which finish Wortkflow dialog shouldn't appear.
	 *
	 * @param context
	 */
	public static ArrayList<Integer> getDisabledFinishWorkflowDialogEntries(Context context)
	 {
		 Gson gson = new Gson();
		 Type listType = new TypeToken<ArrayList<Integer>>(){}.getType();
	     String json = Utils.getStringFromSPreffs(context, DISABLE_FINISH_WORKFLOW_DIALOG_ENTRIES);
		 return json != null ? gson.fromJson(json, listType) : new ArrayList<Integer>();
	 }

	/**
	 * Save if user disable finish Workflow alert dialog and not to show it
	 * again.
	 *
	 * @param context
	 * @param id
	 */
	public static void setDisabledFinishWorkflowDialogEntry(Context context, int id) {
		ArrayList<Integer> old = getDisabledFinishWorkflowDialogEntries(context);
		old.add(id);
		Utils.putValueToSPreffs(context, DISABLE_FINISH_WORKFLOW_DIALOG_ENTRIES, new Gson().toJson(old));
	}

	/**
	 * Getting saved list of entries ID's for which finish Wortkflow without all steps dialog shouldn't appear.
	 *
	 * @param context
	 */
	public static ArrayList<Integer> getDisabledFinishWorkflowWithoutAllStepsDialogEntries(Context context)
	{
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<Integer>>(){}.getType();
		String json = Utils.getStringFromSPreffs(context, DISABLE_FINISH_WORKFLOW_WITHOUT_ALL_STEPS_DIALOG_ENTRIES);
		return json != null ? gson.fromJson(json, listType) : new ArrayList<Integer>();
	}

	/**
	 * Save if user disable finish Workflow without all steps alert dialog and not to show it
	 * again.
	 *
	 * @param context
	 * @param id
	 */
	public static void setDisabledFinishWorkflowWithoutAllStepsDialogEntry(Context context, int id) {
		ArrayList<Integer> old = getDisabledFinishWorkflowWithoutAllStepsDialogEntries(context);
		old.add(id);
		Utils.putValueToSPreffs(context, DISABLE_FINISH_WORKFLOW_WITHOUT_ALL_STEPS_DIALOG_ENTRIES, new Gson().toJson(old));
	}

	public static void setPodioEnabled(Context context, boolean enabled) {
		Utils.putValueToSPreffs(context, PODIO_ENABLED, enabled);
	}

	public static boolean getPodioEnabled(Context context) {
		return Utils.getBooleanFromSPreffs(context, PODIO_ENABLED);
	}

	public static void setLocationError(Context context, boolean enabled) {
		Utils.putValueToSPreffs(context, DISABLE_LOCATION_DISABLED_ERROR, enabled);
	}

	public static boolean getLocationError(Context context) {
		SharedPreferences sp = context.getSharedPreferences("workflow-to-go", Context.MODE_PRIVATE);
		return sp.getBoolean(DISABLE_LOCATION_DISABLED_ERROR, true);
	}

	public synchronized static void addWorkspaceToCache(Workspace workspace) {
		ArrayList<Workspace> oldList = Utils.getWorkspacesFromCache();
		for (Workspace space : oldList) {
			if(space.id == workspace.id) {
				return;
			}
		}
		oldList.add(workspace);
		Gson gson = new Gson();
		Utils.saveToCache(gson.toJson(oldList), PODIO_WORKSPACES);
	}

	public synchronized static ArrayList<Workspace> getWorkspacesFromCache() {
		String result = Utils.getFromCache(PODIO_WORKSPACES);
		if(result == null) {
			return new ArrayList<Workspace>();
		} else {
			return ResponseParser.parseWorkspacesList(result);
		}
	}

	public synchronized static void removeWorkspacesFromCache() {
		Utils.removeFromCache(PODIO_WORKSPACES);
	}

	public static void addIntegrationsToCache(ArrayList<Integration> integrations) {
		Gson gson = new Gson();
		Utils.saveToCache(gson.toJson(integrations), INTEGRATIONS);
	}

	public static ArrayList<Integration> getIntegrationsFromCache() {
		String result = Utils.getFromCache(INTEGRATIONS);
		if(result == null) {
			return new ArrayList<Integration>();
		} else {
			return ResponseParser.parseIntegrationsList(result);
		}
	}

	public static void removeIntegrationsFromCache() {
		Utils.removeFromCache(INTEGRATIONS);
	}

	public static void addRequestElementToQueue(RequestQueueElement element) {
		synchronized (queueLock) {
			ArrayList<RequestQueueElement> oldList = Utils.getRequestQueueElements();
			oldList.add(element);
			Gson gson = new Gson();
			Utils.saveToCache(gson.toJson(oldList), REQUEST_QUEUE);
		}
	}

	public static ArrayList<RequestQueueElement> getRequestQueueElements() {
		synchronized (queueLock) {
			String result = Utils.getFromCache(REQUEST_QUEUE);
			if(result == null) {
				return new ArrayList<RequestQueueElement>();
			} else {
				return ResponseParser.parseRequestQueueList(result);
			}
		}
	}

	public static void removeRequestQueueElement() {
		synchronized (queueLock) {
			ArrayList<RequestQueueElement> oldList = Utils.getRequestQueueElements();
			if(oldList.size() > 0) {
				oldList.remove(0);
				Gson gson = new Gson();
				Utils.saveToCache(gson.toJson(oldList), REQUEST_QUEUE);
			}
		}
	}

	public static void removeAllRequestQueueElements() {
		synchronized (queueLock) {
			Utils.removeFromCache(REQUEST_QUEUE);
		}
	}

	public static void updateRequestQueueElement(RequestQueueElement.REQUEST_TYPE type, long key, int id) {
		synchronized (queueLock) {
			ArrayList<RequestQueueElement> oldList = Utils.getRequestQueueElements();
			for (RequestQueueElement element : oldList) {
				if(element.getKey() == key) {
					if(element.getType() == type) {
						element.setId(id);
						Gson gson = new Gson();
						Utils.saveToCache(gson.toJson(oldList), REQUEST_QUEUE);
						break;
					}
				}
			}
		}
	}

}
