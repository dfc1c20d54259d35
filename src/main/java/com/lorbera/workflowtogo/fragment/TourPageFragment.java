/*
 * Displays one tour page, made of an icon, a header and a description, whose resource ids come
 * from the arguments set by newInstance, so one class serves every page of the tour.
 */
package com.lorbera.workflowtogo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.newish.workflowtogo.R;

/**
 * Template fragment that is able to display page from tour, arguments are used to configure it.
 * 
 */
public class TourPageFragment extends Fragment implements View.OnClickListener  {
	
	public static TourPageFragment newInstance(int mPageIconRes, int mPageHeaderRes, int mPageDescriptionId, int mPagePosition) {

	    TourPageFragment f = new TourPageFragment();
	    // The ids go into the arguments Bundle rather than fields, so they are still there when
	    // the system re-creates the fragment.
	    Bundle args = new Bundle();
	    args.putInt("mPageIconRes", mPageIconRes);
	    args.putInt("mPageHeaderRes", mPageHeaderRes);
	    args.putInt("mPageDescriptionId", mPageDescriptionId);
	    args.putInt("mPagePosition", mPagePosition);
	    f.setArguments(args);

	    return f;
	}
	
	@Override
	public void onClick(View v) {
		
	}
	
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      
	  View rootView = inflater.inflate(R.layout.fragment_tour, null);
	  ImageView mImageViewIcon = (ImageView)rootView.findViewById(R.id.iv_tour_icon);
	  // Each value falls back to a default resource when its key is missing. getArguments() must
	  // not be null, so the fragment has to be built through newInstance.
	  mImageViewIcon.setImageResource(getArguments().getInt("mPageIconRes", com.lorbera.lib.fmabs.R.drawable.ic_launcher));
	  TextView mTextViewHeader = (TextView)rootView.findViewById(R.id.tv_tour_header);
	  // The header and description ids are resolved as string resources, so an id of any other
	  // type fails here.
	  mTextViewHeader.setText(getResources().getString(getArguments().getInt("mPageHeaderRes", R.string.tour_page_tv_startup_0)));
	  TextView mTextViewDescription = (TextView)rootView.findViewById(R.id.tv_tour_description);
	  mTextViewDescription.setText(getResources().getString(getArguments().getInt("mPageDescriptionId", R.string.tour_page_tv_startup_0_desc)));

      return rootView;
  }
}
