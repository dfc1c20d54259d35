/*
 * Builds a dialog that creates a Podio task in a workspace's space. newInstance stores the
 * workspace in the fragment arguments, and onCreateView reads it back, wires the form, and starts
 * two chained requests. The first loads the space members into a single-choice list; the second
 * loads the current user and preselects that user's row. Done sends a TaskExtended with the title,
 * the description, an optional yyyy-MM-dd due date and at most one responsible profile. On success
 * it runs the optional refresh callback and dismisses.
 */
package com.lorbera.workflowtogo.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lorbera.workflowtogo.model.Workspace;
import com.lorbera.workflowtogo.podio.PodioExtended;
import com.lorbera.workflowtogo.podio.SpaceMember;
import com.lorbera.workflowtogo.podio.TaskExtended;
import com.podio.sdk.Request;
import com.podio.sdk.domain.Task;
import com.podio.sdk.domain.User;

import eu.newish.workflowtogo.R;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class PodioCreateTaskDialog extends DialogFragment {

	private static final String WORKSPACE_KEY = "workspace_key";
	private Workspace workspace;
	/**
	 * Optional callback run after a task is created; it is set through setRunnable and skipped
	 * when null.
	 */
	private Runnable refreshRunnable;

	private View cancelButton;
	private View doneButton;
	private EditText titleTextView;
	private EditText descriptionTextView;
	private ListView responsibleListView;
	private PodioResponsibleAdapter adapter;
	private Switch dueDateSwitch;
	private DatePicker dueDateDatePicker;

	/**
	 * Member array from the last getMembers result; loadMe searches it by user id to find the row
	 * to preselect.
	 */
	private SpaceMember[] users;

	/**
	 * Returned by onCreateDialog so that the back key asks for confirmation instead of closing the
	 * dialog straight away.
	 */
	private class CustomBackPressDialog extends Dialog {
		public CustomBackPressDialog(Context context) {
			super(context);
		}

		public CustomBackPressDialog(Context context, int theme) {
			super(context, theme);
		}

		/**
		 * "Yes" dismisses the whole fragment; "No" only closes the confirmation and leaves the
		 * form open with its input.
		 */
		public void onBackPressed() {
			(new AlertDialog.Builder(getActivity()))
				.setTitle(R.string.podio_tasks_title)
				.setMessage(R.string.podio_create_task_cancel_content)
				.setPositiveButton(R.string.podio_create_task_cancel_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						PodioCreateTaskDialog.this.dismiss();
					}
				})
				.setNegativeButton(R.string.podio_create_task_cancel_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.create()
				.show();
		}
	}

	/**
	 * onCreateView reads the workspace from these arguments. A fragment built without this factory
	 * has no arguments bundle, and getArguments() then returns null.
	 */
	public static PodioCreateTaskDialog newInstance(Workspace workspace) {
		PodioCreateTaskDialog f = new PodioCreateTaskDialog();
		Bundle bundle = new Bundle();
		bundle.putParcelable(WORKSPACE_KEY, workspace);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View dialogContent = LayoutInflater.from(getActivity()).inflate(R.layout.podio_create_task_dialog, null);

		workspace = getArguments().getParcelable(WORKSPACE_KEY);

		cancelButton = dialogContent.findViewById(R.id.podio_create_task_dialog_cancel);
		doneButton = dialogContent.findViewById(R.id.podio_create_task_dialog_done);
		titleTextView = (EditText) dialogContent.findViewById(R.id.podio_create_task_dialog_title);
		descriptionTextView = (EditText) dialogContent.findViewById(R.id.podio_create_task_dialog_description);
		responsibleListView = (ListView) dialogContent.findViewById(R.id.podio_create_task_dialog_responsible_list);
		dueDateSwitch = (Switch) dialogContent.findViewById(R.id.podio_create_task_dialog_due_date_switch);
		dueDateDatePicker = (DatePicker) dialogContent.findViewById(R.id.podio_create_task_dialog_date_picker);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createTask();
			}
		});

		dueDateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				dueDateDatePicker.setVisibility(checked ? View.VISIBLE : View.GONE);
			}
		});

		// The picker starts hidden; the switch listener above shows it only while the switch is
		// checked.
		dueDateDatePicker.setVisibility(View.GONE);

		loadResponsible();

		return dialogContent;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new CustomBackPressDialog(getActivity(), getTheme());
		// requestFeature must run before the dialog gets its content, which is why it is called
		// here before onCreateView's view is attached.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public void setRunnable(Runnable runnable) {
		refreshRunnable = runnable;
	}

	/**
	 * Stores the members and builds the adapter, then calls loadMe, so preselection always runs
	 * after the list exists. On error nothing happens and the list stays empty.
	 */
	private void loadResponsible() {
		PodioExtended.space.getMembers(workspace.id).withResultListener(new Request.ResultListener<SpaceMember[]>() {
			@Override
			public boolean onRequestPerformed(SpaceMember[] users) {
				PodioCreateTaskDialog.this.users = users;
				adapter = new PodioResponsibleAdapter(users);
				responsibleListView.setAdapter(adapter);
				loadMe();
				return false;
			}
		}).withErrorListener(new Request.ErrorListener() {
			@Override
			public boolean onErrorOccured(Throwable cause) {
				return false;
			}
		});
	}

	/**
	 * Walks the members and selects the first whose user id equals the current user's. For
	 * example, if the current user is the third member, index 2 is checked. Nothing is selected
	 * when no member matches.
	 */
	private void loadMe() {
		PodioExtended.user.getUser().withResultListener(new Request.ResultListener<User>() {
			@Override
			public boolean onRequestPerformed(User user) {
				if (users != null) {
					for (int i = 0; i < users.length; ++i) {
						SpaceMember member = users[i];
						if (member.getUser().getUser_id().longValue() == user.getUserId()) {
							if (adapter != null) {
								adapter.setSelectedMember(i);
								adapter.notifyDataSetChanged();
							}
							return false;
						}
					}
				}
				return false;
			}
		}).withErrorListener(new Request.ErrorListener() {
			@Override
			public boolean onErrorOccured(Throwable cause) {
				return false;
			}
		});
	}

	private void createTask() {
		String title = titleTextView.getText().toString();
		String description = descriptionTextView.getText().toString();
		String dueDate = null;

		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");

		if (dueDateSwitch.isChecked()) {
			// DatePicker months are zero-based while Joda's are one-based, so picker month 0
			// becomes month 1 and prints as "-01-" in the pattern.
			DateTime selected = new DateTime(dueDateDatePicker.getYear(), dueDateDatePicker.getMonth() + 1, dueDateDatePicker.getDayOfMonth(), 0, 0);
			dueDate = formatter.print(selected);
		}

		// An empty title stops the request and shows an explanation; a title of only spaces passes
		// this check.
		if (title == null || title.isEmpty()) {
			showEmptyTitleDialog();
		} else {

			// Holds zero or one entry, because the adapter allows a single selection; the entry
			// pairs the type "profile" with the member's profile id.
			ArrayList<TaskExtended.ContactIdentifier> responsibles = new ArrayList<TaskExtended.ContactIdentifier>();

			if (adapter != null) {
				SpaceMember member = adapter.getSelectedMember();
				if (member != null) {
					responsibles.add(new TaskExtended.ContactIdentifier(TaskExtended.ContactIdentifier.TYPE_PROFILE, member.getProfile().getId()));
				}
			}

			TaskExtended task = new  TaskExtended(title, description, dueDate, responsibles.toArray(new TaskExtended.ContactIdentifier[]{}));

			// The dialog stays open until the request succeeds. On error only the stack trace is
			// printed, so the user can press Done again.
			PodioExtended.taskExtended.createTask(task, "space", workspace.id).withResultListener(new Request.ResultListener<Task>() {
				@Override
				public boolean onRequestPerformed(Task task) {
					if (refreshRunnable != null) {
						refreshRunnable.run();
					}
					PodioCreateTaskDialog.this.dismiss();
					return false;
				}
			}).withErrorListener(new Request.ErrorListener() {
				@Override
				public boolean onErrorOccured(Throwable cause) {
					cause.printStackTrace();
					return false;
				}
			});

		}

	}

	private void showEmptyTitleDialog() {
		(new AlertDialog.Builder(getActivity()))
			.setTitle(R.string.podio_create_task_empty_title_title)
			.setMessage(R.string.podio_create_task_empty_title_content)
			.setNeutralButton(R.string.podio_create_task_empty_title_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create()
			.show();
	}

	private class PodioResponsibleAdapter extends BaseAdapter {

		private SpaceMember[] users;
		/**
		 * Position of the single checked member, or -1 for none; getSelectedMember maps -1 to
		 * null.
		 */
		private int checkedUserPos = -1;

		private PodioResponsibleAdapter(SpaceMember[] users) {
			this.users = users;
		}

		public void setSelectedMember(int selectedUserPos) {
			checkedUserPos = selectedUserPos;
		}

		public SpaceMember getSelectedMember() {
			return (checkedUserPos != -1 ? users[checkedUserPos] : null);
		}

		@Override
		public int getCount() {
			return users.length;
		}

		@Override
		public SpaceMember getItem(int position) {
			return users[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is not used, so each row's
			// listeners always capture its own position and check view.
			final View itemView = LayoutInflater.from(getActivity()).inflate(R.layout.podio_create_task_dialog_responsible_item, null);
			TextView name = (TextView) itemView.findViewById(R.id.podio_create_task_dialog_responsible_name);
			final View check = itemView.findViewById(R.id.podio_create_task_dialog_responsible_checkbox);
			name.setText(getItem(position).getProfile().getName());
			check.setActivated(position == checkedUserPos);
			// Tapping the checked row clears the selection; tapping any other row selects it.
			// notifyDataSetChanged rebinds every row from checkedUserPos, so if row 1 was checked
			// and row 3 is tapped, checkedUserPos becomes 3 and row 1 is redrawn unchecked.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (check.isActivated()) {
						check.setActivated(false);
						checkedUserPos = -1;
					} else {
						check.setActivated(true);
						checkedUserPos = position;
					}
					PodioResponsibleAdapter.this.notifyDataSetChanged();
				}
			});

			// Repeats the row's toggle so that taps landing on the checkbox itself behave the same
			// way.
			check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (check.isActivated()) {
						check.setActivated(false);
						checkedUserPos = -1;
					} else {
						check.setActivated(true);
						checkedUserPos = position;
					}
					PodioResponsibleAdapter.this.notifyDataSetChanged();
				}
			});

			return itemView;
		}

	}

}
