/*
 * Shows a summary dialog after a workflow run, built from a log entry update, the workflow, its
 * full step list and per-step times passed in through the fragment arguments. onCreateView reads
 * those arguments back and wires three buttons: one sends a PDF, one closes the dialog, and one
 * records a disable entry for the workflow's id before closing. A title shows how many steps were
 * completed out of the total. Two lists are filled by the inner adapter: completed steps with
 * their durations, and unvisited steps numbered after the completed ones. The incomplete section
 * is only filled when the two counts differ.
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
import android.widget.Toast;

import com.lorbera.workflowtogo.model.LogEntryUpdate;
import com.lorbera.workflowtogo.model.LogEntryUpdateStep;
import com.lorbera.workflowtogo.model.Step;
import com.lorbera.workflowtogo.model.Workflow;
import com.lorbera.workflowtogo.utils.Utils;

import eu.newish.workflowtogo.R;

import java.util.ArrayList;

public class FinishWorkflowDialog extends DialogFragment {
	private static final String LOG_ENTRY_UPDATE_KEY = "log_entry_update_key";
	private static final String CURRENT_WORKFLOW_KEY = "current_workflow_key";
	private static final String STEPS_KEY = "steps_key";
	private static final String STEP_TIMES_KEY = "step_times_key";

	private LogEntryUpdate logEntryUpdate;
	private Workflow currentWorkflow;
	private ArrayList<Step> steps;
	private long[] stepTimes;

	private View incompleteStepsContainer;
	private Runnable actionRunnable;

	/**
	 * This is the way to create the dialog: onCreateView reads every value from getArguments()
	 * without a null check, so an instance built with the plain constructor fails there.
	 */
	public static FinishWorkflowDialog newInstance(LogEntryUpdate logEntryUpdate, Workflow currentWorkflow, ArrayList<Step> steps, long[] stepTimes) {
		FinishWorkflowDialog f = new FinishWorkflowDialog();
		Bundle args = new Bundle();
		args.putParcelable(LOG_ENTRY_UPDATE_KEY, logEntryUpdate);
		args.putParcelable(CURRENT_WORKFLOW_KEY, currentWorkflow);
		args.putParcelableArrayList(STEPS_KEY, steps);
		args.putLongArray(STEP_TIMES_KEY, stepTimes);

		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout dialogContent = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.finish_workflow_dialog, null);
		incompleteStepsContainer = dialogContent.findViewById(R.id.finish_dialog_incomplete_steps_container);




		logEntryUpdate = getArguments().getParcelable(LOG_ENTRY_UPDATE_KEY);
		currentWorkflow = getArguments().getParcelable(CURRENT_WORKFLOW_KEY);
		steps = getArguments().getParcelableArrayList(STEPS_KEY);
		stepTimes = getArguments().getLongArray(STEP_TIMES_KEY);

		// Sending is wrapped in a Runnable that the send button runs. It uses the completed steps,
		// the workflow's step count and its title.
		actionRunnable = new Runnable() {

			@Override
			public void run() {
				// Any exception from building or sending the PDF is shown as a short error toast,
				// so a failure neither crashes the app nor closes the dialog.
				try{

					Utils.createAndSendPDFSimple(getActivity(), logEntryUpdate.mSteps, currentWorkflow.mStepCount, currentWorkflow.mTitle);
				}
				catch(Exception e){
					e.printStackTrace();
					Toast.makeText(getActivity(), R.string.error_creating_pdf, Toast.LENGTH_SHORT).show();
				}
			}
		};


		dialogContent.findViewById(R.id.finish_dialog_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				actionRunnable.run();
			}
		});

		dialogContent.findViewById(R.id.finish_dialog_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FinishWorkflowDialog.this.dismiss();
			}
		});

		dialogContent.findViewById(R.id.finish_dialog_show_again).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the done button, this one stores an entry for the workflow's id through
				// Utils before dismissing.
				Utils.setDisabledFinishWorkflowDialogEntry(getActivity(), currentWorkflow.mId);
				FinishWorkflowDialog.this.dismiss();
			}
		});

        TextView workflowTitle = (TextView)dialogContent.findViewById(R.id.finish_dialog_workflow_title);
        workflowTitle.setText(currentWorkflow.mTitle);


		ListView completedStepsList = (ListView) dialogContent.findViewById(R.id.finish_dialog_completed_steps_list);
		// The completed list shows times, and its adapter indexes stepTimes by row position, so
		// stepTimes must hold one entry per completed step in the same order.
		FinishWorkflowDialogAdapter completedStepsAdapter = new FinishWorkflowDialogAdapter(logEntryUpdate.mSteps, stepTimes, true);
		completedStepsList.setAdapter(completedStepsAdapter);

		TextView completedStepsTitle = (TextView) dialogContent.findViewById(R.id.finish_dialog_completed_steps_subtitle);
		// The format string receives the completed count first and the total second, for example 3
		// and 5 when three of five steps were logged.
		completedStepsTitle.setText(String.format(
				getResources().getString(R.string.finish_workflow_dialog_completed_steps),
				logEntryUpdate.mSteps.size(),
				steps.size()
		));


		// When every step was logged the counts match and there is nothing to list. Any mismatch
		// builds the incomplete list from steps whose mWasVisited flag is false.
		if (logEntryUpdate.mSteps.size() != steps.size()) {
            incompleteStepsContainer.setAlpha(1f);
			ArrayList<LogEntryUpdateStep> incompleteSteps = new ArrayList<LogEntryUpdateStep>();
			// make a new collection which will hold all the incomplete steps
			// (steps which were not visited)
			for (Step s : steps) {
				if (!s.mWasVisited) {
					incompleteSteps.add(new LogEntryUpdateStep(s.mTitle));
				}
			}

			ListView incompleteStepsList = (ListView) dialogContent.findViewById(R.id.finish_dialog_incomplete_steps_list);
			// The offset continues the numbering after the completed list: with 3 completed, the
			// first unvisited step shows as 4. stepTimes is passed but never read here because
			// showTime is false.
			FinishWorkflowDialogAdapter incompleteStepsAdapter = new FinishWorkflowDialogAdapter(incompleteSteps, stepTimes, false, logEntryUpdate.mSteps.size());
			incompleteStepsList.setAdapter(incompleteStepsAdapter);

			TextView incompleteStepsTitle = (TextView) dialogContent.findViewById(R.id.finish_dialog_incomplete_steps_subtitle);
			incompleteStepsTitle.setText(R.string.finish_workflow_dialog_incomplete_steps);
		} else {
			// Alpha 0 only makes the container invisible; it still keeps its place in the layout.
			incompleteStepsContainer.setAlpha(0f);
		}

		return dialogContent;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The no-title feature has to be requested before the dialog gets its content, which
		// happens after onCreateDialog returns the dialog built by super.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Turns a list of LogEntryUpdateStep into numbered rows. It optionally appends each step's
	 * duration taken from the parallel stepTimes array.
	 */
	private class FinishWorkflowDialogAdapter extends BaseAdapter {
		private ArrayList<LogEntryUpdateStep> steps;
		private long[] stepTimes;
		private boolean showTime;
		/**
		 * Added to the 1-based row number so a second list can continue counting from the first.
		 */
		private int indexOffset;

		private FinishWorkflowDialogAdapter(ArrayList<LogEntryUpdateStep> steps, long[] stepTimes, boolean showTime) {
			this.steps = steps;
			this.stepTimes = stepTimes;
			this.showTime = showTime;
		}

		private FinishWorkflowDialogAdapter(ArrayList<LogEntryUpdateStep> steps, long[] stepTimes, boolean showTime, int indexOffset) {
			this.steps = steps;
			this.stepTimes = stepTimes;
			this.showTime = showTime;
			this.indexOffset = indexOffset;
		}

		@Override
		public int getCount() {
			return steps.size();
		}

		@Override
		public LogEntryUpdateStep getItem(int position) {
			return steps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private long getTime(int position) {
			// stepTimes holds milliseconds. Integer division truncates to whole seconds, so 59999
			// gives 59.
			return stepTimes[position] / 1000;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.finish_workflow_dialog_item, null);
			TextView title = (TextView) itemView.findViewById(R.id.finish_dialog_item_title);
			if (showTime) {
				// Durations under one minute use the seconds-only format.
				if (getTime(position) < 60) {
					title.setText(String.format(
							getResources().getString(R.string.finish_workflow_dialog_list_element_seconds),
							indexOffset + position + 1,
							getItem(position).mTitle,
							getTime(position)
					));
				} else {
					// Minutes and leftover seconds come from integer arithmetic: 125 seconds gives
					// 125 / 60 = 2 and 125 - 2 * 60 = 5.
					title.setText(String.format(
							getResources().getString(R.string.finish_workflow_dialog_list_element_minutes),
							indexOffset + position + 1,
							getItem(position).mTitle,
							getTime(position) / 60,
							getTime(position) - (getTime(position) / 60) * 60));
				}
			} else {
				// Rows without time show only the number and the title.
				title.setText(String.format(
						getResources().getString(R.string.finish_workflow_dialog_list_element),
						indexOffset + position + 1,
						getItem(position).mTitle));
			}
			return itemView;
		}
	}
}
