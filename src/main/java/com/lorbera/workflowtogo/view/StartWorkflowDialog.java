/*
 * Shows a dialog listing a workflow's steps and runs a caller-supplied action when the user starts
 * the workflow. newInstance stores the workflow in the fragment arguments, and onCreateView reads
 * it back, fills in the title and numbered step list, and wires three buttons. Back only
 * dismisses, start runs the action and dismisses, and the third also records the workflow id
 * through Utils before doing the same. The action is held in a plain field, so setRunnable must be
 * called on the instance before either start button is pressed.
 */
package com.lorbera.workflowtogo.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorbera.workflowtogo.model.Step;
import com.lorbera.workflowtogo.model.Workflow;
import com.lorbera.workflowtogo.utils.Utils;

import eu.newish.workflowtogo.R;

import java.util.ArrayList;

public class StartWorkflowDialog extends DialogFragment {
    /**
     * Argument key under which newInstance stores the workflow and onCreateView reads it back.
     */
    private static final String WORKFLOW_KEY = "workflow_key";
    private Workflow workflow;
    private Runnable actionRunnable;

    public static StartWorkflowDialog newInstance(Workflow workflow) {
        StartWorkflowDialog f = new StartWorkflowDialog();

        // Supply the workflow as an argument.
        Bundle args = new Bundle();
        // Kept in the arguments bundle as a Parcelable so the fragment can rebuild the workflow
        // when it is recreated.
        args.putParcelable(WORKFLOW_KEY, workflow);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(this.getActivity());
        LinearLayout dialogContent = (LinearLayout) factory.inflate(R.layout.start_workflow_dialog, null);

        workflow = getArguments().getParcelable(WORKFLOW_KEY);

        // back button
        dialogContent.findViewById(R.id.start_dialog_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // start button
        dialogContent.findViewById(R.id.start_dialog_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionRunnable.run();
                dismiss();
            }
        });

        // show again button
        dialogContent.findViewById(R.id.start_dialog_show_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.setDisabledStartWorkflowDialogEntry(getActivity(), workflow.mId);
                actionRunnable.run();
                dismiss();
            }
        });

        ((TextView) dialogContent.findViewById(R.id.start_dialog_title)).setText(workflow.mTitle);
        final ListView dialogList = (ListView) dialogContent.findViewById(R.id.start_dialog_steps_list);
        dialogList.setAdapter(new StartWorkflowDialogAdapter(workflow.mSteps));

        return dialogContent;
    }

    public void setRunnable(Runnable runnable) {
        this.actionRunnable = runnable;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before content is set on the window, which is why it
        // happens here on the freshly created dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Numbered list of the workflow's steps, bound directly to workflow.mSteps.
     */
    private class StartWorkflowDialogAdapter extends BaseAdapter {
        private ArrayList<Step> steps = new ArrayList<Step>();

        private StartWorkflowDialogAdapter(ArrayList<Step> steps) {
            this.steps = steps;
        }

        @Override
        public int getCount() {
            return steps.size();
        }

        @Override
        public Step getItem(int i) {
            return steps.get(i);
        }

        @Override
        public long getItemId(int i) {
            return steps.get(i).describeContents();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates a new row on every call and fills its title from the format string with a
            // one-based number, so step index 0 is shown as 1.
            View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.start_workflow_dialog_item, null);
            TextView title = (TextView) itemView.findViewById(R.id.start_dialog_item_title);
            title.setText(String.format(getResources().getString(R.string.start_workflow_dialog_list_element), (i + 1), getItem(i).mTitle));

            return itemView;
        }
    }
}
