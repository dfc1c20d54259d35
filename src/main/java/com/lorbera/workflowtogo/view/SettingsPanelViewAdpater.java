/*
 * Builds the rows of a settings panel from SettingsPanelViewItem entries: organization rows with
 * name, logo, selection or lock mark and an edit icon, plus plain option and value rows. How a row
 * looks depends on the item's mode and the shared static EDIT_MODE flag, and its background
 * depends on its place in the list. Organization logos are read from a cache directory on external
 * storage. When none decodes, DownloadImageTask fetches the logo, shows the bitmap and writes it
 * back to that cache through logoFile.
 */
package com.lorbera.workflowtogo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbera.workflowtogo.model.Organization;
import com.lorbera.workflowtogo.model.SettingsPanelViewItem;
import com.lorbera.workflowtogo.utils.Utils;

import eu.newish.workflowtogo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

public class SettingsPanelViewAdpater extends ArrayAdapter<SettingsPanelViewItem> {

	/**
	 * Read by getView for every row, so a change only shows once the rows are drawn again.
	 */
	public static boolean EDIT_MODE = false;

	private Context mContext;
	private View.OnClickListener mOnClickListener;
	private ArrayList<SettingsPanelViewItem> mObjects;
	/**
	 * Cache directory for organization logos; the constructor creates it when it is absent.
	 */
	private static String logosPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/logos";

	public SettingsPanelViewAdpater(Context context, ArrayList<SettingsPanelViewItem> objects, View.OnClickListener onClickListener) {
		super(context, R.layout.view_settings_page_item, objects);
		mContext = context;
		mObjects = objects;
		mOnClickListener = onClickListener;
		File logosDir = new File(logosPath);

		if (!logosDir.exists()) logosDir.mkdirs();
	}

	@Override
	public int getCount() {
		return mObjects != null ? mObjects.size() : 0;
	}

	/**
	 * ViewHolder for SettingsPanelViewAdpater list view
	 */
	private static class ViewHolder {
		public RelativeLayout mContent;
		public ImageView mEditMode;
		public TextView mContentOption;
		public TextView mContentValue;
		public ImageView mItemSelected;
		public Button mDeleteButton;
		public ImageView mOrganizationLogo;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder = null;

		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.view_settings_page_item, null);

			viewHolder = new ViewHolder();

			viewHolder.mContent = (RelativeLayout) rowView.findViewById(R.id.rl_sett_page_item_content);
			viewHolder.mEditMode = (ImageView) rowView.findViewById(R.id.iv_sett_page_item_edit_mode);
			viewHolder.mContentOption = (TextView) rowView.findViewById(R.id.tv_sett_page_item_content_option);
			viewHolder.mContentValue = (TextView) rowView.findViewById(R.id.tv_sett_page_item_content_value);
			viewHolder.mItemSelected = (ImageView) rowView.findViewById(R.id.iv_sett_page_item_selected);
			viewHolder.mDeleteButton = (Button) rowView.findViewById(R.id.btn_sett_page_item_delete);
			viewHolder.mOrganizationLogo = (ImageView) rowView.findViewById(R.id.iv_sett_page_item_organization_logo);

			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		SettingsPanelViewItem mSettPanelItem = mObjects.get(position);

		if (mSettPanelItem != null) {

			// Item data is cast to Organization, so rows holding other data must carry null here.
			Organization mOrganization = (Organization) mSettPanelItem.data;

			if (mOrganization != null) {

				// A recycled row may come from a mode 3 row or from edit mode, so the organization
				// controls are shown again here.
				viewHolder.mEditMode.setVisibility(View.VISIBLE);
				viewHolder.mOrganizationLogo.setVisibility(View.VISIBLE);
				viewHolder.mItemSelected.setVisibility(View.VISIBLE);
				viewHolder.mDeleteButton.setVisibility(View.GONE);
				viewHolder.mContentValue.setVisibility(View.GONE);

				if (mOrganization.mName != null) {
					viewHolder.mContentOption.setText(mOrganization.mName);
				}

				// The cache is tried first; when decoding yields no bitmap, the download task
				// fetches the logo into the same ImageView.
				if (mOrganization.mAvatar.mUrl != null) {
					// cached logo file is named after the URL query part
					File f = logoFile(mOrganization.mAvatar.mUrl);

					FileInputStream fis = null;
					if (f != null) {
						try {
							fis = new FileInputStream(f);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}

					Bitmap b = BitmapFactory.decodeStream(fis);
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					if (b != null) {
						viewHolder.mOrganizationLogo.setImageBitmap(b);
					} else {
						new DownloadImageTask(viewHolder.mOrganizationLogo, mOrganization.mAvatar.mUrl).execute();
					}

				}

				// The lock mark wins over selection; a stored uoid of 0 matches no organization,
				// so every unlocked row then shows as unselected.
				if (mOrganization.mIsBlocked) {
					viewHolder.mItemSelected.setVisibility(View.VISIBLE);
					viewHolder.mItemSelected.setImageResource(R.drawable.pad_lock);
				} else if (Utils.getUoid(mContext) != 0 && mOrganization.mId == Utils.getUoid(mContext)) {
					viewHolder.mItemSelected.setImageResource(R.drawable.tableview_selected);
				} else {
					viewHolder.mItemSelected.setImageResource(R.drawable.tableview_unselected);
				}

				// The edit icon's tag is the row position, which the click listener receives to
				// find the item.
				viewHolder.mEditMode.setTag(position);
				viewHolder.mEditMode.setOnClickListener(mOnClickListener);
			}

			// Edit mode only changes rows with mode 1 or 2: mode 1 gets a plus icon and its option
			// text, and mode 2 swaps the selection mark for the delete button.
			if (EDIT_MODE) {
				if (mSettPanelItem.mode != 3) {
					viewHolder.mEditMode.setVisibility(View.VISIBLE);
					viewHolder.mEditMode.setTag(position);
					viewHolder.mEditMode.setOnClickListener(mOnClickListener);

					if (mSettPanelItem.mode == 1) {
						viewHolder.mEditMode.setImageResource(R.drawable.plus_icon);
						viewHolder.mContentOption.setText(mSettPanelItem.option);
					} else if (mSettPanelItem.mode == 2) {
						viewHolder.mItemSelected.setVisibility(View.GONE);
						viewHolder.mDeleteButton.setVisibility(View.VISIBLE);
					}
				}
			}

			// Mode 3 rows show just option and value and hide every organization control; this
			// runs after the steps above, so it overrides them.
			if (mSettPanelItem.mode == 3) {
				viewHolder.mOrganizationLogo.setVisibility(View.GONE);
				viewHolder.mEditMode.setVisibility(View.GONE);
				viewHolder.mDeleteButton.setVisibility(View.GONE);
				viewHolder.mItemSelected.setVisibility(View.GONE);
				viewHolder.mContentValue.setVisibility(View.VISIBLE);
				viewHolder.mContentOption.setText(mSettPanelItem.option);
				viewHolder.mContentValue.setText(mSettPanelItem.value);
			}

			// Background depends on place in the list: a single row gets the rounded single style,
			// first and last rows their own; middle rows get the layout's plain row colour, also
			// when the view is recycled from a first or last row.
			if (getCount() == 1) {
				viewHolder.mContent.setBackgroundResource(R.drawable.organization_list_single_item_background);
			} else {
				if (position == 0) {
					viewHolder.mContent.setBackgroundResource(R.drawable.organization_list_item_first_background);
				} else if (position < getCount() - 1) {
					viewHolder.mContent.setBackgroundResource(R.color.layout_row_background);
				}

				// This is checked separately from the first-row case, so in a two-row list row 0
				// gets the first style and row 1 the last style.
				if (position == getCount() - 1) {
					viewHolder.mContent.setBackgroundResource(R.drawable.organization_list_item_last_background);
				}
			}
		}

		return rowView;
	}

	/**
	 * Maps a logo URL to a cache file named after the text after the last '?' plus .png: a URL
	 * ending in ?id=5 maps to id=5.png, and a URL without '?' uses the whole string. Returns null
	 * when the canonical path falls outside the logos directory or cannot be resolved.
	 */
	private static File logoFile(String url) {
		File f = new File(logosPath, url.substring(url.lastIndexOf("?") + 1) + ".png");
		try {
			String base = new File(logosPath).getCanonicalPath() + File.separator;
			if (f.getCanonicalPath().startsWith(base)) {
				return f;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Fetches one logo for one ImageView; both are fixed at construction, so execute is called
	 * without arguments.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		String imageURL;

		public DownloadImageTask(ImageView bmImage, String imageURL) {
			this.bmImage = bmImage;
			this.imageURL = imageURL;
		}

		/**
		 * Runs off the UI thread and reads imageURL rather than the varargs; any failure is logged
		 * and yields null.
		 */
		protected Bitmap doInBackground(String... urls) {
			Bitmap logo = null;
			try {
				InputStream in = new URL(imageURL).openStream();
				logo = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return logo;
		}

		/**
		 * Runs on the UI thread; only a decoded bitmap is shown and saved as PNG to its cache
		 * file, so the next getView finds it there.
		 */
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				bmImage.setImageBitmap(result);
				bmImage.setVisibility(View.VISIBLE);
				File f = logoFile(imageURL);

				if (f != null) {
					try {
						FileOutputStream out = new FileOutputStream(f);
						result.compress(Bitmap.CompressFormat.PNG, 90, out);
						out.flush();
						out.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

}
