/*
 * Feeds a list of Togo items to a list view and narrows it by a case-insensitive text search over
 * titles and keywords. The filter's worker step saves the unfiltered list in mInitialObjects the
 * first time it runs and returns the matches. Its UI step swaps mObjects for those matches and
 * refreshes the list. Each row shows title, keywords and a favourite star whose clicks go to the
 * listener given at construction.
 */
package com.lorbera.workflowtogo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbera.workflowtogo.model.Togo;

import eu.newish.workflowtogo.R;

import java.util.ArrayList;

public class SearchListAdapter extends ArrayAdapter<Togo> {
	public static boolean EDIT_MODE = false;

	private Context mContext;
	/**
	 * Rows currently shown; starts as the constructor's list and is replaced by each filter
	 * result.
	 */
	private ArrayList<Togo> mObjects;
	/**
	 * Unfiltered list, null until the first filter run saves mObjects here; every later query
	 * searches it.
	 */
	private ArrayList<Togo> mInitialObjects;
	private View.OnClickListener mOnClickListener;

	public SearchListAdapter(Context context, ArrayList<Togo> objects, View.OnClickListener onClickListener) {
		super(context, R.layout.list_item_search, objects);
		mContext = context;
		mObjects = objects;
		mOnClickListener = onClickListener;
	}

	@Override
	public int getCount() {
		return mObjects != null ? mObjects.size() : 0;
	}

	/**
	 * ViewHolder for search list view
	 */
	private static class ViewHolder {
		public TextView mTitle;
		public TextView mKeyword;
		public ImageView mFavIcon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder = null;

		// A row is inflated and its child views cached in a ViewHolder only when no recycled row
		// is passed in.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.list_item_search, null);

			viewHolder = new ViewHolder();

			viewHolder.mTitle = (TextView) rowView.findViewById(R.id.tv_list_item_search_title);
			viewHolder.mKeyword = (TextView) rowView.findViewById(R.id.tv_list_item_search_keyword);
			viewHolder.mFavIcon = (ImageView) rowView.findViewById(R.id.iv_list_item_search_favorite);

			rowView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		Togo mTogo = mObjects.get(position);

		if (mTogo != null) {
			// setting values
			if (mTogo.mTitle != null) {
				viewHolder.mTitle.setText(mTogo.mTitle);
			}

			if (mTogo.mKeywords != null) {
				viewHolder.mKeyword.setText(mTogo.getKeywords());
			}

			if (mTogo.mIsOnFavoritesList) {
				viewHolder.mFavIcon.setImageResource(R.drawable.favorite_marked);
			} else {
				viewHolder.mFavIcon.setImageResource(R.drawable.favorite_unmarked_yellow);
			}

			// Once filtering has begun, the star carries the item's index in the unfiltered list
			// so the click listener can find it: an item at index 4 that is the only match shows
			// in row 0 but is tagged 4.
			if (mInitialObjects != null) {
				viewHolder.mFavIcon.setTag(mInitialObjects.indexOf(mTogo));
			} else {
				viewHolder.mFavIcon.setTag(position);
			}

			viewHolder.mFavIcon.setOnClickListener(mOnClickListener);
		}
		return rowView;
	}

	@Override
	public Togo getItem(int position) {
		return mObjects != null ? mObjects.get(position) : null;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				mObjects = (ArrayList<Togo>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				// Runs on the filter's worker thread; keeping the full list on the first call lets
				// later queries search it and an empty query restore it.
				if (mInitialObjects == null) {
					mInitialObjects = mObjects;
				}

				if (constraint != null && constraint.length() != 0) {
					ArrayList<Togo> mTogosList = new ArrayList<Togo>();
					for (Togo togo : mInitialObjects) {
						// The title is checked first and keywords only when it misses; the break
						// keeps an item from being added once per matching keyword.
						if (togo.mTitle.toUpperCase().contains(constraint.toString().toUpperCase())) {
							mTogosList.add(togo);
						} else {
							for (String keyword : togo.mKeywords) {
								if (keyword.toUpperCase().contains(constraint.toString().toUpperCase())) {
									mTogosList.add(togo);
									break;
								}
							}
						}
					}

					// set the filtered data as Result
					results.values = mTogosList;
					results.count = mTogosList.size();
				} else {
					// use the initial data
					results.values = mInitialObjects;
					results.count = mInitialObjects.size();
				}

				return results;
			}
		};
	}

}
