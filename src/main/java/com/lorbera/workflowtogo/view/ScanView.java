package com.lorbera.workflowtogo.view;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lorbera.workflowtogo.fragment.ScanViewFragment;

/*
 * The scanner a designer page opens from inside a workflow step: it shows ScanViewFragment on its
 * own, and the fragment hands the scanned value back as this activity's result.
 */
public class ScanView extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(android.R.id.content + 1);
        setContentView(frame);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(frame.getId(), new ScanViewFragment()).commit();
        }
    }
}
