/*
 * Pager adapter that turns a list of workflow steps into one WorkflowStepFragment per step,
 * passing each fragment the full list and its own position.
 */
package com.lorbera.workflowtogo.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorbera.workflowtogo.fragment.WorkflowStepFragment;
import com.lorbera.workflowtogo.model.Step;

import java.util.ArrayList;

/*
 * This is implementation used to display individual workflow steps
 */
public class WorkflowStepsViewPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Step> mSteps;

    public WorkflowStepsViewPagerAdapter(FragmentManager fm, ArrayList<Step> steps) {
        super(fm);
        mSteps = steps;
    }

    @Override
    public Fragment getItem(int i) {
        return WorkflowStepFragment.newInstance(mSteps, i);
    }

    @Override
    public int getCount() {
        // A null step list gives an empty pager rather than a failure.
        return (mSteps != null) ? mSteps.size() : 0;
    }
}
