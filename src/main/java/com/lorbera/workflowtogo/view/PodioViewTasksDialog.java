/*
 * Shows a workspace's open Podio tasks in a dialog with no title and Today, Week and All tabs, and
 * lets the user add a task, complete one or open one. refreshDialog is the one refresh path. It
 * highlights the active tab and calls loadTasks, which builds a due-date filter from activeTab,
 * fetches the workspace's incomplete tasks and puts a new PodioTasksAdapter on the list. Tab
 * clicks, the create-task dialog's callback and markAsDone all go back through refreshDialog, so
 * every change is followed by a fresh fetch. onCreateView must run first, because refreshDialog
 * uses the tab views and the list found there.
 */
package com.lorbera.workflowtogo.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.lorbera.workflowtogo.model.Workspace;
import com.lorbera.workflowtogo.podio.PodioExtended;
import com.lorbera.workflowtogo.utils.Constants;
import com.podio.sdk.Request;
import com.podio.sdk.domain.File;
import com.podio.sdk.domain.Task;
import com.podio.sdk.provider.TaskProvider;

import eu.newish.workflowtogo.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;

public class PodioViewTasksDialog extends DialogFragment {
    /**
     * Bundle key that newInstance writes the Workspace under and onCreateView reads it back from.
     */
    private static final String WORKSPACE_KEY = "workspace_key";

    /**
     * The workspace goes into the fragment's arguments rather than a field, so it comes back with
     * the fragment when it is restored.
     */
    public static PodioViewTasksDialog newInstance(Workspace workspace) {
        PodioViewTasksDialog dialog = new PodioViewTasksDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable(WORKSPACE_KEY, workspace);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Fragment tag for the nested create-task dialog.
     */
    private final String ADD_TASK_TAG = "add_task_tag";

    private Workspace workspace;
    /**
     * Latest fetch result. It starts empty and each fetch replaces it whole; it is never edited in
     * place.
     */
    private Task[] tasks = new Task[] {};

    private View todayTab;
    private View weekTab;
    private View allTab;
    /**
     * Chooses the due-date filter in loadTasks. It defaults to TODAY, so the first load shows
     * today's tasks.
     */
    private ACTIVE_TAB activeTab = ACTIVE_TAB.TODAY;

    private ListView tasksList;
    private PodioTasksAdapter adapter;

    /**
     * Runs the delayed reload after a task is marked done.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.podio_view_tasks_dialog, null);

        // If the arguments hold no workspace this is null, loadTasks skips the fetch and the list
        // stays empty.
        this.workspace = getArguments().getParcelable(WORKSPACE_KEY);

        todayTab = view.findViewById(R.id.podio_view_tasks_dialog_today);
        weekTab = view.findViewById(R.id.podio_view_tasks_dialog_week);
        allTab = view.findViewById(R.id.podio_view_tasks_dialog_all);

        tasksList = (ListView) view.findViewById(R.id.podio_view_tasks_dialog_list);

        todayTab.setOnClickListener(tabListener);
        weekTab.setOnClickListener(tabListener);
        allTab.setOnClickListener(tabListener);

        view.findViewById(R.id.podio_view_tasks_dialog_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        view.findViewById(R.id.podio_view_tasks_dialog_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PodioCreateTaskDialog dialog = PodioCreateTaskDialog.newInstance(workspace);
                // When the create dialog runs this callback, the list is fetched again so a new
                // task appears under the current tab.
                dialog.setRunnable(new Runnable() {
                    @Override
                    public void run() {
                        refreshDialog();
                    }
                });
                dialog.show(getActivity().getFragmentManager(), ADD_TASK_TAG);
            }
        });

        // First fetch. It needs the tab views and the list found above, so it must stay after
        // them.
        refreshDialog();

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog's content is set, so it is
        // done here on the new dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Sets the activated state on all three tabs so exactly one is highlighted, then fetches
     * again.
     */
    private void refreshDialog() {
        todayTab.setActivated(activeTab == ACTIVE_TAB.TODAY);
        weekTab.setActivated(activeTab == ACTIVE_TAB.WEEK);
        allTab.setActivated(activeTab == ACTIVE_TAB.ALL);
        loadTasks();
    }

    /**
     * Each tab stores its choice in activeTab and reloads. Ids not listed are ignored.
     */
    private View.OnClickListener tabListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.podio_view_tasks_dialog_today: {
                    activeTab = ACTIVE_TAB.TODAY;
                    refreshDialog();
                    break;
                }
                case R.id.podio_view_tasks_dialog_week: {
                    activeTab = ACTIVE_TAB.WEEK;
                    refreshDialog();
                    break;
                }
                case R.id.podio_view_tasks_dialog_all: {
                    activeTab = ACTIVE_TAB.ALL;
                    refreshDialog();
                    break;
                }
            }
        }
    };

    private void loadTasks() {
        if (workspace != null) {
            // Indeterminate, cancelable progress that stays up until one of the two listeners
            // dismisses it.
            final ProgressDialog progress = ProgressDialog.show(getActivity(), "", getResources().getString(
                    R.string.wtg_string_please_wait), true, true);

            final LocalDate currentDate = new LocalDate();

            // The ranges are half-open: today runs from the start of today up to the start of
            // tomorrow.
            final LocalDate tomorrowDate = currentDate.plusDays(1);
            final DateTime startOfTodayDate = currentDate.toDateTimeAtStartOfDay();
            final DateTime endOfTodayDate = tomorrowDate.toDateTimeAtStartOfDay();

            // The week runs Monday to Sunday of the current date's week. The end is moved on one
            // day to the start of the next Monday so that all of Sunday is included. For a
            // Wednesday, the start is the Monday two days back and the end is the start of the
            // Monday five days ahead.
            final LocalDate startOfWeekDate = new LocalDate(currentDate.withDayOfWeek(DateTimeConstants.MONDAY));
            final LocalDate endOfWeekDate = new LocalDate(currentDate.withDayOfWeek(DateTimeConstants.SUNDAY))
                    .plusDays(1);
            final DateTime startOfWeek = startOfWeekDate.toDateTimeAtStartOfDay();
            final DateTime endOfWeek = endOfWeekDate.toDateTimeAtStartOfDay();

            // Only this workspace's incomplete tasks are requested, so a task marked done drops
            // out on the next reload.
            final TaskProvider.GetTaskFilter taskFilter = new TaskProvider.GetTaskFilter().space(workspace.id)
                    .completed(false);

            switch (activeTab) {
                case TODAY: {
                    taskFilter.dueDate(startOfTodayDate.toDate(), endOfTodayDate.toDate());
                    break;
                }
                case WEEK: {
                    taskFilter.dueDate(startOfWeek.toDate(), endOfWeek.toDate());
                    break;
                }
                // ALL adds no due-date bound, so tasks with no due date also appear.
                case ALL: {
                    break;
                }
            }

            PodioExtended.task.getTasks(taskFilter).withResultListener(new Request.ResultListener<Task[]>() {
                @Override
                public boolean onRequestPerformed(Task[] content) {
                    // A new adapter replaces the old one instead of notifying it, because each
                    // adapter holds its own array.
                    tasks = content;
                    adapter = new PodioTasksAdapter(tasks);
                    tasksList.setAdapter(adapter);
                    progress.dismiss();
                    return false;
                }
            }).withErrorListener(new Request.ErrorListener() {
                @Override
                public boolean onErrorOccured(Throwable cause) {
                    // On failure the list is set to empty rather than left showing the previous
                    // tab's tasks.
                    tasks = new Task[] {};
                    adapter = new PodioTasksAdapter(tasks);
                    tasksList.setAdapter(adapter);
                    progress.dismiss();
                    return false;
                }
            });
        }
    }

    /**
     * Binds the array it was built with, one row per task: avatar, text, an optional due date and
     * a check mark.
     */
    private class PodioTasksAdapter extends BaseAdapter {
        private Task[] tasks;

        private PodioTasksAdapter(Task[] tasks) {
            this.tasks = tasks;
        }

        @Override
        public int getCount() {
            return tasks.length;
        }

        @Override
        public Task getItem(int i) {
            return tasks[i];
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup viewGroup) {
            // A new row view is inflated on every call; the recycled view passed in is not reused.
            view = LayoutInflater.from(getActivity()).inflate(R.layout.podio_view_tasks_dialog_item, null);

            final ImageView avatar = (ImageView) view.findViewById(R.id.podio_view_tasks_dialog_item_photo);
            final TextView title = (TextView) view.findViewById(R.id.podio_view_tasks_dialog_item_title);
            final TextView date = (TextView) view.findViewById(R.id.podio_view_tasks_dialog_item_date);
            final View check = view.findViewById(R.id.podio_view_tasks_dialog_check);

            // Uses the responsible user's thumbnail. If that user has no image, ImageLoader loads
            // the placeholder drawable through its drawable scheme instead.
            final File avatarFile = getItem(position).getResponsible().getImage();
            String avatarUrl = avatarFile != null ? avatarFile.getThumbnailLink() : "drawable://" +
                    R.drawable.organization_logo_placeholder;
            // The corner radius of the rounded avatar is the avatar_size dimension converted to
            // whole pixels.
            DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(
                    new RoundedBitmapDisplayer((int) getResources().getDimension(R.dimen.avatar_size))).build();

            ImageLoader.getInstance().displayImage(avatarUrl, avatar, options);

            title.setText(getItem(position).getText());

            String dueDate = getItem(position).getDueOnString();
            // The due line shows only when the raw due string is non-empty. Otherwise it is set to
            // GONE so it takes no space.
            if (dueDate != null && !dueDate.isEmpty()) {
                date.setText(String.format(getResources().getString(R.string.podio_task_date), getItem(position)
                        .getDueDate()));
                date.setVisibility(View.VISIBLE);
            } else {
                date.setText("");
                date.setVisibility(View.GONE);
            }
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured per row, so the check completes the task that row was
                    // bound to.
                    markAsDone(getItem(position), (ImageView) check);
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the row opens the task's web page by its id, in whatever app handles
                    // the view intent.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(Constants.PODIO_TASKS_URL + getItem(position).getTaskId()));
                    startActivity(browserIntent);
                }
            });

            return view;
        }
    }

    /**
     * Marks the task complete on the server. Only on success does the check show as selected and a
     * toast confirm it. After 1.5 s refreshDialog fetches again, and the incomplete-only filter
     * then removes the task from the list. On failure the row is left unchanged.
     */
    private void markAsDone(final Task task, final ImageView checkbox) {
        PodioExtended.task.setTaskCompleted(task.getTaskId(), true).withResultListener(new Request.ResultListener<Void>() {
            @Override
            public boolean onRequestPerformed(Void content) {
                // The dialog may have been closed while the request ran.
                if (!isAdded()) {
                    return false;
                }
                checkbox.setImageDrawable(getResources().getDrawable(R.drawable.podio_selected));
                Toast.makeText(getActivity(), R.string.podio_task_completed, Toast.LENGTH_SHORT).show();
                // The checked row stays visible until the 1500 ms delay ends; the reload then
                // removes it, unless the dialog has been closed by then.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            refreshDialog();
                        }
                    }
                }, 1500);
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
     * Which due-date range loadTasks requests.
     */
    private enum ACTIVE_TAB {
        TODAY, WEEK, ALL;
    }
}
