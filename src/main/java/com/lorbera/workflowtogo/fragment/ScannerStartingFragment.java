/*
 * Inflates and returns the fragmnet_starting_scanner layout as it is; it holds no state and sets
 * up no listeners.
 */
package com.lorbera.workflowtogo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.newish.workflowtogo.R;

public class ScannerStartingFragment extends Fragment {
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragmnet_starting_scanner, null);
	}
}
