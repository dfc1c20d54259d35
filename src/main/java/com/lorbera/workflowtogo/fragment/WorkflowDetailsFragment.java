/*
 * Runs one pass through a workflow: its steps are shown as web pages in a swipeable pager, a
 * server log entry is created when the screen opens, and the user can attach a note or a photo to
 * each step. On approval, form data is gathered from each visited designer page and the log entry
 * is patched; on cancel, the entry is deleted. AsyncLogEntryCreator stores the returned entry id
 * in shared preferences under "currently_used_entry_id", and the updater and delete tasks read it
 * from there. onPageSelected handles every page change: it lazy-loads pages, adds up time per step
 * and records visits, which decide whether approval is allowed. Several static fields carry run
 * state outside the fragment, and cleanUpWorkflowData resets them when a run ends.
 */
package com.lorbera.workflowtogo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.gson.Gson;
import com.lorbera.lib.fmabs.slidingmenu.lib.SlidingMenu;
import com.lorbera.workflowtogo.MainActivity;
import com.lorbera.workflowtogo.model.LogEntryCreate;
import com.lorbera.workflowtogo.model.LogEntryResponse;
import com.lorbera.workflowtogo.model.LogEntryUpdate;
import com.lorbera.workflowtogo.model.LogEntryUpdateStep;
import com.lorbera.workflowtogo.model.Photo;
import com.lorbera.workflowtogo.model.RequestQueueElement;
import com.lorbera.workflowtogo.model.Step;
import com.lorbera.workflowtogo.model.TagOrigin;
import com.lorbera.workflowtogo.model.Workflow;
import com.lorbera.workflowtogo.utils.Constants;
import com.lorbera.workflowtogo.utils.LocationService;
import com.lorbera.workflowtogo.utils.NetworkChangeReceiver;
import com.lorbera.workflowtogo.utils.OnWebFormDataLoadedListener;
import com.lorbera.workflowtogo.utils.ResponseParser;
import com.lorbera.workflowtogo.utils.Utils;
import com.lorbera.workflowtogo.utils.WorkflowToGoAPI;
import com.lorbera.workflowtogo.view.FinishWorkflowDialog;
import com.lorbera.workflowtogo.view.NoteView;
import com.lorbera.workflowtogo.view.PageCounter;
import com.lorbera.workflowtogo.view.PhotoView;
import com.lorbera.workflowtogo.view.WorkflowStepWebView;
import com.lorbera.workflowtogo.view.WorkflowStepsViewPagerAdapter;
import com.lorbera.workflowtogo.workflowtogo;

import eu.newish.workflowtogo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.joda.time.DateTime;

public class WorkflowDetailsFragment extends SherlockFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Set from the location service when a fix is available and copied into the create request.
     * cleanUpWorkflowData resets it to an empty string.
     */
    public static String GPSCoordinates = "";
    /**
     * Holds the tag id only when the log entry's origin is a TagOrigin. Otherwise it keeps its
     * previous value until cleanUpWorkflowData clears it.
     */
    public static String TAGOrigin = "";
    /**
     * Becomes true only after the server accepts the log entry creation with a non-zero id and no
     * message. cleanUpWorkflowData resets it.
     */
    public static boolean WORKFLOW_STARTED = false;
    private static final String FINISH_DIALOG_TAG = "finish_dialog_tag";
    private TextView mStepTitle;
    private TextView mStepNr;
    private ImageView mNextStep, mPrevStep;
    /**
     * One slot per step position, null until the first captioned photo comes back. Because it is
     * static, newInstance clears it on a background thread before a new run starts.
     */
    public static Photo[] mPhotoAttachments;

    /**
     * Path of the file handed to the camera. It must survive from the camera result (request 1) to
     * the caption result (request 2), after which it is set back to null.
     */
    private String mCurrentPhotoPath;

    /**
     * Note text per step position. It is created lazily on the first note result, sized by the
     * pager's current child count.
     */
    private String[] mNoteAttachments;
    private PageCounter mPageCounter;
    private Menu mMenuInstance;
    private MenuItem approve;
    private MenuItem cancel;
    private LogEntryCreate mLogEntryCreate;
    private Workflow currentWorkflow;
    private ArrayList<WebView> mWebViewsList = null;
    /**
     * Shared collector for the patch request. Form-data callbacks and direct additions both append
     * to it inside a block synchronized on this object.
     */
    private LogEntryUpdate mLogEntryUpdate = null;
    private ViewPager viewPager;
    private ArrayList<Step> mSteps;
    /**
     * History of selected positions, seeded with 0. The last element is always the step on screen
     * before the next change, which the timing code and video pausing rely on.
     */
    private ArrayList<Integer> mLastVisited = null;
    private Animation mDimming;
    /**
     * Time in milliseconds at which the current step became visible. Each page change and the
     * final update measure from it.
     */
    private long currentStepStartTime = 0;
    /**
     * Milliseconds spent per step index, added up across repeat visits and handed to the finish
     * dialog.
     */
    private long[] stepTimes;

    /**
     * Loading dialog shared by all web views through the static display method. It is hidden
     * rather than dismissed, so once created it stays non-null and is shown again by later loads.
     */
    private static ProgressDialog mProgressDialog;

    private View stepShare;

    /**
     * True from the start when the workflow has a single step; otherwise it becomes true once the
     * last position is selected. It decides whether approval asks for confirmation.
     */
    private boolean hasVisitedAllSteps = false;

    /**
     * Packs the create request into the arguments under "data", which onCreateView reads back. The
     * cache clearing runs on its own thread, at the same time as the fragment is created.
     */
    public static WorkflowDetailsFragment newInstance(LogEntryCreate mLogEntry) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Utils.clearPhotoCache();
                mPhotoAttachments = null;
            }
        }).start();
        WorkflowDetailsFragment f = new WorkflowDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("data", mLogEntry);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this flag the options menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
        getSherlockActivity().getSupportActionBar().setTitle(null);
        View view = inflater.inflate(R.layout.fragment_workflow_detail, null);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);
        // A limit of 100 keeps up to 100 pages on each side alive. Later code finds a step's web
        // view with getChildAt(stepIndex), treating child order as step order.
        viewPager.setOffscreenPageLimit(100);
        viewPager.setOnPageChangeListener(this);

        // Starts the clock for step 0; the first page change charges the elapsed time to it.
        currentStepStartTime = System.currentTimeMillis();

        // A copy of the argument: its steps are cleared below, and a recreated view reads the
        // argument again.
        Parcel copy = Parcel.obtain();
        copy.writeParcelable(getArguments().getParcelable("data"), 0);
        copy.setDataPosition(0);
        mLogEntryCreate = copy.readParcelable(LogEntryCreate.class.getClassLoader());
        copy.recycle();
        if (mLogEntryCreate != null) {
            if (mLogEntryCreate.mWorkflow != null) {
                // The tag id is kept only for tag-started runs.
                if (mLogEntryCreate.mOrigin instanceof TagOrigin)
                    TAGOrigin = ((TagOrigin) mLogEntryCreate.mOrigin).mTag.mId;
                mSteps = mLogEntryCreate.mWorkflow.mSteps;
                currentWorkflow = mLogEntryCreate.mWorkflow;
                // One timing slot per step, all starting at zero.
                stepTimes = new long[mSteps.size()];
                viewPager.setAdapter(new WorkflowStepsViewPagerAdapter(getActivity().getSupportFragmentManager(), mSteps));

                // preload first 2 steps
                mSteps.get(0).mWasVisited = true;
                // These flags stop onPageSelected from calling loadWebViewURLAtIndex again for
                // positions 0 and 1. Marking step 0 visited also counts it in the approval
                // payload.
                mSteps.get(0).mHasLoaded = true;

                // With a single step the user has already seen everything, so approval skips the
                // not-all-steps dialog.
                if (mSteps.size() > 1) {
                    mSteps.get(1).mHasLoaded = true;
                }
                else hasVisitedAllSteps = true;
            }
        }

        if (mSteps != null) {
            mStepTitle = (TextView) view.findViewById(R.id.tv_wrk_step_title);
            mStepTitle.setText(mSteps.get(0).mTitle);
            mStepNr = (TextView) view.findViewById(R.id.tv_wrk_step_page_nr);
            // For a five-step workflow the first label reads "1", the localized word, then "5".
            mStepNr.setText(String.format("%s %s %s", 1, getString(R.string.workflow_of), mSteps.size()));

            mPageCounter = (PageCounter) view.findViewById(R.id.pc_wrk_det_view);
            // Draws one dot per step with normal and selected drawables. The last argument, 5, is
            // passed through as is.
            mPageCounter.initializeView(mSteps.size(), R.drawable.tour_screen_dot, R.drawable.tour_screen_dot_selected, 5);
            mLastVisited = new ArrayList<Integer>();
            // Seeding with position 0 lets the first page change charge time to step 0 and pause
            // its video.
            mLastVisited.add(0);

            mNextStep = (ImageView) view.findViewById(R.id.iv_wrk_step_next_page);
            mNextStep.setOnClickListener(this);
            mPrevStep = (ImageView) view.findViewById(R.id.iv_wrk_step_prev_page);
            mPrevStep.setOnClickListener(this);
            // The previous arrow is hidden on step 0; onPageSelected shows it again for later
            // positions.
            mPrevStep.setVisibility(View.GONE);
            // With one step there is nowhere to move, so the next arrow and the dots are hidden.
            if (mSteps.size() == 1) {
                mNextStep.setVisibility(View.GONE);
                mPageCounter.setVisibility(View.GONE);
            }
            // The fragment keeps its own reference in mSteps, then clears the list on the request
            // object. Serializing mLogEntryCreate to JSON for the create call then leaves the
            // steps out.
            mLogEntryCreate.mWorkflow.mSteps = null;

            // Before executing the request for log entry creation, the GPS location data has to be set
            LocationService locationService = new LocationService(getActivity());

            // A known location is stored both statically and on the request before creation
            // starts.
            String mGPSCoordinates = locationService.getLocation();
            if (mGPSCoordinates != null) {
                GPSCoordinates = mGPSCoordinates;
                mLogEntryCreate.mGPSCoordinates = GPSCoordinates;
                new AsyncLogEntryCreator(mLogEntryCreate).execute();
            }
            else {
                // Without a location, the saved location-error flag decides whether the GPS dialog
                // appears first. That dialog's OK button also starts creation, so every branch
                // ends up creating the entry.
                if (Utils.getLocationError(workflowtogo.getInstance())) {
                    showGPSDisabledAlertDialog(R.string.workflow_details_alert_dialog_gps_title,
                            R.string.workflow_details_alert_dialog_gps_message);
                }
                else new AsyncLogEntryCreator(mLogEntryCreate).execute();
            }

            // Fresh collectors for this run; the update payload starts with an empty step list.
            mWebViewsList = new ArrayList<WebView>();
            mLogEntryUpdate = new LogEntryUpdate();
            mLogEntryUpdate.mSteps = new ArrayList<LogEntryUpdateStep>();

            mDimming = AnimationUtils.loadAnimation(getActivity(), R.anim.dimming);

            stepShare = view.findViewById(R.id.tv_wrk_step_share);

            // Visibility here follows step 0; onPageSelected updates it for each newly selected
            // step.
            if (mSteps.get(0).isShareable) {
                stepShare.setVisibility(View.VISIBLE);
            } else {
                stepShare.setVisibility(View.GONE);
            }

            stepShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The step index is read when the button is tapped, so the shared link always
                    // belongs to the step on screen. The link is formatted into the localized body
                    // text.
                    final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_step_title));
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.share_step_content),
                          mSteps.get(getCurrentStep()).shareableUrl));
                    startActivity(Intent.createChooser(intent, "Chooooose"));
                }
            });
        }
        return view;
    }

    /**
     * The pager's item index equals the step index, because the adapter is built from mSteps in
     * order.
     */
    private int getCurrentStep() {
        return viewPager.getCurrentItem();
    }

    /**
     * Opens the sliding menu, then after 500 ms swaps the main content back to the start screen.
     * It does nothing when the host activity is not MainActivity.
     */
    private void refreshSMenu() {
        if (getActivity() instanceof MainActivity) {
            final MainActivity ma = (MainActivity) getActivity();
            SlidingMenu smInstance = ma.getSlidingMenu();
            smInstance.showMenu();
            final Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ma.switchContent(WorkflowToGoStartContent.newInstance(null), "workflow-to-go", false);
                }
            }, 500);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.workflow_details, menu);
        mMenuInstance = menu;
        approve = mMenuInstance.findItem(R.id.item_approve_workflow);
        cancel = mMenuInstance.findItem(R.id.item_cancel_workflow);
        approve.setEnabled(false);
        cancel.setEnabled(false);
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (currentWorkflow.areAllStepsMandatory && !hasVisitedAllSteps) {
                    // approval stays disabled until all steps are visited
                }
                else {
                    approve.setIcon(R.drawable.approve_icon_green);
                    approve.setEnabled(true);
                }

                cancel.setIcon(R.drawable.cancel_icon_red);
                cancel.setEnabled(true);
            }
        }, 3000);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Request codes used with onActivityResult: 0 for the note editor, 1 for the camera, 2 for
        // the photo caption editor.
        switch (item.getItemId()) {
            case R.id.item_attach_note:
                Intent intent = new Intent(getActivity(), NoteView.class);
                // The note editor opens prefilled with the current step's saved note, if there is
                // one.
                if (mNoteAttachments != null) {
                    intent.putExtra("SAVED_NOTE", mNoteAttachments[getCurrentStep()]);
                }
                this.startActivityForResult(intent, Constants.ATTACH_NOTE_REQUEST);
                // Marks that a child screen is showing; onActivityResult clears the flag 500 ms
                // after any result arrives.
                MainActivity.VIEW_PRESENTED = true;
                break;
            case R.id.item_attach_foto:
                // With no photo for the current step, the camera is started; otherwise the
                // existing photo and its caption are shown instead of taking a new one.
                if (mPhotoAttachments == null || mPhotoAttachments[getCurrentStep()] == null) {
                    File f;
                    try {
                        // If the file cannot be created, the IOException is only logged and no
                        // camera is started.
                        f = Utils.createPhotoFile(getActivity(), mLogEntryCreate.mWorkflow, mSteps.get(getCurrentStep()));
                        mCurrentPhotoPath = f.getAbsolutePath();
                        Intent pick = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        pick.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                        this.startActivityForResult(pick, Constants.ATTACH_FOTO_REQUEST);
                        MainActivity.VIEW_PRESENTED = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    Intent photoIntent = new Intent(getActivity(), PhotoView.class);
                    photoIntent.putExtra("SAVED_PHOTO", mPhotoAttachments[getCurrentStep()].mPath);
                    photoIntent.putExtra("SAVED_PHOTO_NOTE", mPhotoAttachments[getCurrentStep()].mNote);
                    photoIntent.putExtra("STEP_NR", getCurrentStep());
                    this.startActivity(photoIntent);
                    MainActivity.VIEW_PRESENTED = true;
                }
                break;
            case R.id.item_approve_workflow:
                // Approval goes straight through when every step was seen or this workflow's id is
                // on the stored don't-ask list. Otherwise the user must confirm finishing early.
                if (hasVisitedAllSteps) {
                    approveWorkflow();
                }
                else if (Utils.getDisabledFinishWorkflowWithoutAllStepsDialogEntries(workflowtogo.getInstance())
                        .contains(currentWorkflow.mId)) {
                    approveWorkflow();
                }
                else {
                    showFinishWorkflowWithoutAllStepsDialog();
                }
                break;
            case R.id.item_cancel_workflow:
                // Cancelling shows a progress dialog and decides after 100 ms. Attachments go
                // straight to the confirmation dialog; otherwise the pages are checked for entered
                // form data, which leads either to the confirmation or to direct deletion.
                final ProgressDialog mCancelProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(
                        R.string.cancelling_workflow), true, true);
                final Handler cancelHandler = new Handler();
                cancelHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCancelProgressDialog.dismiss();
                        if (hasNoteOrImageBeenAttached()) {
                            dataHasBeenEntered();
                        }
                        else {
                            checkIfDataHasBeenEntered();
                        }
                    }
                }, 100);
                break;
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clears the child-screen flag 500 ms after every result, whatever the request code.
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.VIEW_PRESENTED = false;
            }
        }, 500);

        switch (requestCode) {
            case Constants.ATTACH_NOTE_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // The array is sized by the pager's child count when the first note arrives.
                    if (mNoteAttachments == null)
                        mNoteAttachments = new String[viewPager.getChildCount()];
                    // An empty note is still stored, and it switches the icon back to the plain
                    // edit icon.
                    String noteContent = data.getStringExtra("NOTE");
                    if (noteContent != null) {
                        mNoteAttachments[getCurrentStep()] = noteContent;

                        if (!noteContent.equals("")) {
                            this.mMenuInstance.findItem(R.id.item_attach_note).setIcon(R.drawable.comment_attached);
                        }
                        else {
                            this.mMenuInstance.findItem(R.id.item_attach_note).setIcon(R.drawable.edit_icon);
                        }
                    }
                }
                break;
            case Constants.ATTACH_FOTO_REQUEST:
                // A successful capture opens the note editor in photo mode for a caption, with
                // request code 2. The flag is set again at 600 ms, after the 500 ms clear above,
                // so it ends up true while the caption screen is open.
                if (resultCode == Activity.RESULT_OK && mCurrentPhotoPath != null) {
                    Intent intent = new Intent(getActivity(), NoteView.class);
                    intent.putExtra("SAVED_PHOTO_PATH", mCurrentPhotoPath);
                    intent.putExtra("PHOTO_MODE", true);
                    this.startActivityForResult(intent, Constants.ATTACH_FOTO_NOTE_REQUEST);
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.VIEW_PRESENTED = true;
                        }
                    }, 600);
                }
                break;
            case Constants.ATTACH_FOTO_NOTE_REQUEST:
                // Caption result: the saved image is scaled, encoded and attached to the current
                // step.
                if (resultCode == Activity.RESULT_OK) {
                    if (mPhotoAttachments == null)
                        mPhotoAttachments = new Photo[viewPager.getChildCount()];
                    if (mCurrentPhotoPath != null) {
                        if (mPhotoAttachments[getCurrentStep()] == null)
                            mPhotoAttachments[getCurrentStep()] = new Photo();
                        // The image is prepared from the captured file with the value 300, and the
                        // returned bitmap is what gets base64-encoded and written back to disk.
                        Bitmap bmp = mPhotoAttachments[getCurrentStep()].prepareForDisplay(mCurrentPhotoPath, 300);
                        if (bmp != null) {
                            mPhotoAttachments[getCurrentStep()].mBinary = Utils.bmpToBase64(bmp);
                            mPhotoAttachments[getCurrentStep()].mMimeType = "jpeg";
                            mPhotoAttachments[getCurrentStep()].mPath = mCurrentPhotoPath;
                            mMenuInstance.findItem(R.id.item_attach_foto).setIcon(R.drawable.photo_attached);

                            // Replace picture on disk with down-scaled one
                            FileOutputStream out;
                            try {
                                // Overwrites the captured file with the prepared bitmap at JPEG
                                // quality 100, so the file on disk matches the encoded attachment.
                                out = new FileOutputStream(new File(mCurrentPhotoPath));
                                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Cleared so that a later caption result cannot reuse this capture's path.
                    mCurrentPhotoPath = null;
                    // The caption is stored on the current step's Photo; it is read again when the
                    // attachment is shown or sent.
                    String photoNoteContent = data.getStringExtra("PHOTO_NOTE");
                    if (photoNoteContent != null) {
                        mPhotoAttachments[getCurrentStep()].mNote = photoNoteContent;
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showUpdateWorkflowEntryError() {
        Toast.makeText(getActivity(), getResources().getString(R.string.workflow_update_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true when the URL starts with the fixed designer base prefix, or contains the fixed
     * marker string. A URL no longer than the prefix counts only when it is itself a prefix of it;
     * for example, the base without its trailing slash matches.
     */
    private boolean isDesignerPage(String url) {
        if (url.length() > "https://designer.wtg.example/".length()) {
            return (url.contains(Constants.BASE_API_TEST_URL) || url.substring(0,
                    "https://designer.wtg.example/".length()).equals("https://designer.wtg.example/"));
        }
        else {
            return (url.contains(Constants.BASE_API_TEST_URL) || "https://designer.wtg.example/"
                    .substring(0, url.length()).equals(url));
        }
    }

    /**
     * The pager's web views must be WorkflowStepWebView for this cast. The listener receives the
     * string the injected script passes to window.Android.getFormData.
     */
    private void injectJSForGetFormData(WebView mWebView, String url, OnWebFormDataLoadedListener listener) {
        ((WorkflowStepWebView) mWebView).loadUrlWithJavaScript(url, listener);
    }

    /**
     * Collects one update step per visited step and sends the patch once all of them are in.
     * Designer pages answer asynchronously through injected JavaScript; other pages are added at
     * once.
     */
    private void prepareDataForLogEntryUpdate() {
        // Rebuilt on each call from the pager children, on the assumption that child i holds step
        // i.
        mWebViewsList = new ArrayList<WebView>();
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            mWebViewsList.add((WebView) viewPager.getChildAt(i).findViewById(R.id.rl_wrk_step_web_view_holder)
                    .findViewById(R.id.web_view));
        }

        int index = 0;
        int visitedPagesNumTemp = 0;

        // The number of visited steps is the completion target. Whichever addition brings the
        // collected list to this size triggers the send.
        for (int i = 0; i < mSteps.size(); i++) {
            if (mSteps.get(i).mWasVisited)
                visitedPagesNumTemp++;
        }

        final int visitedPagesNum = visitedPagesNumTemp;

        // The script walks every element with the class given through %s. It uses each element's
        // second class name to pick the input kind and builds one JSON object per element with id,
        // label, type, options and URI-encoded values; non-dropdown entries also carry a data map
        // taken from the element's dataset. The array string is passed to
        // window.Android.getFormData.
        final String formDataScriptUrl = String
                .format(
                        "javascript:"
                                // Prepare params list
                                + "var params = '[';"

                                // Prepare the internal callback
                                + "var func = function () {"
                                + "var items = new Array();"

                                // Gather all the DOM elements with the given
                                // class name
                                + "var elements = document.getElementsByClassName('%s');"

                                // Loop through the DOM elements
                                + "for (i = 0; i < elements.length; i++) {"

                                // Grab the element ID
                                + "var id = elements[i].id;"
                                // Prepare values and options array
                                + "var values = new Array();"
                                + "var options = new Array();"

                                // Get the target class name
                                + "var target = elements[i].className.split(' ')[1];"

                                // Get the target object type
                                + "var targetType = 'input';"

                                // Reference to child nodes of the current
                                // element
                                + "var childNodes;"

                                // Pick the child nodes by the container type
                                + "if (target == 'inputFieldElemCon'){"
                                + "childNodes = elements[i].getElementsByTagName('input');"
                                + "}else if (target == 'textAreaElemCon'){"
                                + "childNodes = elements[i].getElementsByTagName('textarea');"
                                + "}else if (target == 'checkboxElemCon'){"
                                + "childNodes = elements[i].getElementsByTagName('input');"
                                + "targetType = 'checkbox';"
                                + "}else if (target == 'scanButtonContainer'){"
                                + "childNodes = elements[i].getElementsByTagName('input');"
                                + "}else if (target == 'dropdownElemCon'){"
                                + "childNodes = elements[i].getElementsByTagName('select');"
                                // Create a new name and type, because it is a
                                // dropdown
                                + "var name = encodeURIComponent(childNodes[0].name);"
                                + "var type = childNodes[0].type;"

                                // Loop through the options
                                + "for (k = 0; k < childNodes[0].options.length; k++) {"

                                + "var option = encodeURIComponent(childNodes[0].options[k].text);"
                                + "if (option != '')" + "options.push('\"' + option + '\"');" + "}"

                                // Get the selected option
                                + "var value = encodeURIComponent(childNodes[0].options[childNodes[0].selectedIndex].text);"
                                + "values.push('\"' + value + '\"');"

                                // Stringify the current JS objects into a
                                // string and push the string to the 'items'
                                // list
                                + "items.push('{\"id\":\"' + id + '\","
                                + "\"label\":\"'+name+'\", "
                                + "\"type\":\"' + type + '\","
                                + "\"options\":[' + options + '],' + '"
                                + "\"values\":[' + values + ']}');" + "continue;" + "}else continue;"

                                // Get the label/name value
                                + "var name = encodeURIComponent(childNodes[0].name);"

                                // Get the type
                                + "var type = childNodes[0].type;"

                                // Create an empty dataset object
                                + "var dataset = '{';"
                                + "var z = 0;"

                                // Loop through the elements dataset
                                + "for (key in childNodes[0].dataset) {"
                                // Handle arguments delimitation
                                + "if (z != 0) dataset += ',';"
                                // Add key and value
                                + "dataset += '\"' + key.toLowerCase() + '\":\"'+ childNodes[0].dataset[key] +'\"';"
                                // Increment the argument counter
                                + "z++;" + "}"

                                // Close the dataset object
                                + "dataset += '}';"

                                // Loop through the child nodes
                                + "for (k = 0; k < childNodes.length; k++) {"

                                // Grab the value, encode the value
                                + "var value = encodeURIComponent(childNodes[k].value);"

                                // If target is a checkbox, then
                                + "if (targetType == 'checkbox') {"

                                // Grab the 'checked' value
                                + "var checked = childNodes[k].checked;"

                                // Push the options
                                + "options.push('\"' + value + '\"');"

                                + "if (checked){"

                                // Push the values
                                + "values.push('\"' + value + '\"');" + "}"
                                // If target is not a checkbox, push the value only
                                + "} else values.push('\"' + value + '\"');}"

                                // Write to items
                                + "items.push('{\"id\":\"' + id + '\","
                                + "\"label\":\"'+name+'\", "
                                + "\"type\":\"' + type + '\","
                                + "\"options\":[' + options + '],' + '"
                                + "\"values\":[' + values + '],' + '"
                                + "\"data\":' + dataset + '}');}"
                                // Generate the params string
                                + "params += items + ']';"
                                // Trigger the interface
                                + "window.Android.getFormData(params);" + "};" + "func()",
                        "elemContainer");

        // The step index advances alongside the web view list, so each view is matched to its step
        // by position.
        for (final WebView webView : mWebViewsList) {
            if (mSteps.get(index).mWasVisited) {
                final LogEntryUpdateStep mLogEntryUpdateStep = new LogEntryUpdateStep();
                mLogEntryUpdateStep.mElements = null;
                mLogEntryUpdateStep.mTitle = mSteps.get(index).mTitle;
                // Step ids are 1-based: index 0 is sent as id 1, index 2 as id 3.
                mLogEntryUpdateStep.mId = index + 1;
                // Note and photo attachments are copied from the per-position arrays when present.
                if (mNoteAttachments != null) {
                    mLogEntryUpdateStep.mAttachmentNote = mNoteAttachments[index];
                }

                if (mPhotoAttachments != null && mPhotoAttachments[index] != null) {
                    mLogEntryUpdateStep.mAttachmentImage = mPhotoAttachments[index];
                }
                // Only designer pages get the form-gathering script; the send logic is repeated in
                // both branches so that the send happens exactly when the last expected step is
                // added.
                if (isDesignerPage(mSteps.get(index).mUrl)) {
                    injectJSForGetFormData(webView, formDataScriptUrl, new OnWebFormDataLoadedListener() {
                        @Override
                        public void onWebFormDataLoaded(String result) {
                            if (!result.equals("[]")) { // an empty element list is sent as null
                                mLogEntryUpdateStep.mElements = result;
                            }
                            else
                                mLogEntryUpdateStep.mElements = null;
                            // Callbacks can arrive in any order, so adding to the shared list and
                            // checking its size happen together under the lock.
                            synchronized (mLogEntryUpdate) {
                                mLogEntryUpdate.mSteps.add(mLogEntryUpdateStep);
                                if (mLogEntryUpdate.mSteps.size() == visitedPagesNum) {
                                    // Sort logEntryStepsArray
                                    Collections.sort(mLogEntryUpdate.mSteps, new Comparator<LogEntryUpdateStep>() {
                                        @Override
                                        public int compare(LogEntryUpdateStep s1, LogEntryUpdateStep s2) {
                                            return (s1.mId > s2.mId) ? 1 : -1;
                                        }
                                    });
                                    // The entry id saved at creation time is read back from shared
                                    // preferences here.
                                    new AsyncLogEntryUpdater(mLogEntryUpdate).execute(Utils.getIntegerFromSPreffs(getActivity(),
                                            "currently_used_entry_id"));
                                }
                            }
                        }
                    });
                }
                else {
                    // Non-designer steps carry no form elements and are added right away.
                    mLogEntryUpdateStep.mElements = null;
                    synchronized (mLogEntryUpdate) {
                        mLogEntryUpdate.mSteps.add(mLogEntryUpdateStep);
                        if (mLogEntryUpdate.mSteps.size() == visitedPagesNum) {
                            // Sort logEntryStepsArray
                            Collections.sort(mLogEntryUpdate.mSteps, new Comparator<LogEntryUpdateStep>() {
                                @Override
                                public int compare(LogEntryUpdateStep s1, LogEntryUpdateStep s2) {
                                    return (s1.mId > s2.mId) ? 1 : -1;
                                }
                            });
                            new AsyncLogEntryUpdater(mLogEntryUpdate).execute(Utils.getIntegerFromSPreffs(getActivity(),
                                    "currently_used_entry_id"));
                        }
                    }
                }

            }
            index++;
        }
        // Dropped after the pass; the asynchronous callbacks hold their own web view references.
        mWebViewsList = null;
    }

    /**
     * Returns true when any step position within the pager's child count has a non-empty note or a
     * photo with non-empty encoded data.
     */
    private boolean hasNoteOrImageBeenAttached() {
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            if ((mNoteAttachments != null && mNoteAttachments[i] != null && !mNoteAttachments[i].equals(""))
                    || (mPhotoAttachments != null && mPhotoAttachments[i] != null && !mPhotoAttachments[i].mBinary.equals("")))
                return true;
        }
        return false;
    }

    /**
     * Appends every pager child's web view to the list, then starts the step-by-step check at
     * position 0. With no pages it deletes the entry directly.
     */
    private void checkIfDataHasBeenEntered() {
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            if (mWebViewsList == null)
                mWebViewsList = new ArrayList<WebView>();
            mWebViewsList.add((WebView) viewPager.getChildAt(i).findViewById(R.id.rl_wrk_step_web_view_holder)
                    .findViewById(R.id.web_view));
        }
        if (mWebViewsList.size() > 0)
            checkIfDataHasBeenEntered(0);
        else
            noDataHasBeenEntered();
    }

    /**
     * Asks each visited designer page in turn whether the user entered anything. The first "true"
     * leads to the confirmation dialog; an unvisited step or the end of the list leads to deletion
     * without asking. Pages change one at a time from step 0, so visited steps form a run from the
     * start.
     */
    private void checkIfDataHasBeenEntered(final int index) {
        if (index < mWebViewsList.size() && index < mSteps.size()) {
            if (mSteps.get(index).mWasVisited) {
                if (isDesignerPage(mSteps.get(index).mUrl)) {
                    // The script reports false when the page lacks the designer marker element.
                    // Otherwise it reports true on the first checked checkbox or radio, non-empty
                    // enabled text, textarea or number field, or dropdown with a non-empty value.
                    String dataEnteredScriptUrl = String
                            .format(
                                    "javascript:"
                                            + "var func = function () {"
                                            + "var dataEntered = 'false';"
                                            + "if (document.getElementById('newish_workflow_designer_page') == undefined){window.Android.getFormData(dataEntered);return;}"
                                            + "var elements = document.forms['input_form'].elements;"

                                            + "for (i = 0; i < elements.length; i++) {"
                                            + "var element = elements[i];"

                                            + "if ((element.type == 'checkbox' || element.type == 'radio') && element.checked == true){"
                                            + "dataEntered = 'true';" + "break;" +

                                            "}" +

                                            "else if ((element.type == 'text' || element.type == 'textarea' || " +
                                            "element.type == 'number') && " +
                                            "element.value != '' " +
                                            "&& !element.disabled){" + "dataEntered = 'true';break;}" +

                                            "else if (element.type == 'select-one' && element.value != ''){" + "dataEntered = 'true';"
                                            + "break;}}" +

                                            "window.Android.getFormData(dataEntered);};" +

                                            "func();");
                    injectJSForGetFormData(mWebViewsList.get(index), dataEnteredScriptUrl, new OnWebFormDataLoadedListener() {
                        @Override
                        public void onWebFormDataLoaded(String result) {
                            // Only the string "true", in any letter case, counts; any other reply
                            // moves on to the next step.
                            if (Boolean.parseBoolean(result)) {
                                dataHasBeenEntered();
                            }
                            else
                                checkIfDataHasBeenEntered(index + 1);
                        }
                    });
                }
                else {
                    checkIfDataHasBeenEntered(index + 1);
                }
            }
            else
                noDataHasBeenEntered();
        }
        else {
            noDataHasBeenEntered();
        }
    }

    /**
     * Asks before throwing away entered data. Confirming deletes the entry and returns to the
     * start screen; declining leaves the run going.
     */
    public void dataHasBeenEntered() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getString(R.string.wtg_alert_dialog_cancel_workflow_message))
                .setCancelable(true)
                .setTitle(getActivity().getString(R.string.wtg_alert_dialog_cancel_workflow_title))
                .setPositiveButton(getActivity().getString(R.string.wtg_alert_dialog_cancel_workflow_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new AsyncLogEntryDelete(true).execute(Utils.getIntegerFromSPreffs(getActivity(),
                                        "currently_used_entry_id"));
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(R.string.wtg_alert_dialog_cancel_workflow_continue, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes the current entry without asking and returns to the start screen afterwards.
     */
    public void noDataHasBeenEntered() {
        new AsyncLogEntryDelete(true).execute(Utils.getIntegerFromSPreffs(getActivity(), "currently_used_entry_id"));
    }

    /**
     * Goes through the same cancel path as the menu item, so the same attachment and form checks
     * and dialogs apply.
     */
    public void deleteCurrentLogEntry() {
        MenuItem item = mMenuInstance.findItem(R.id.item_cancel_workflow);
        this.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        displayLoadStateAtIndex(position);

        togglePlayback(mLastVisited.get(mLastVisited.size() - 1));
        sendApplicationDidScrollNotification(position);

        // calculate time spent on the step visited
        long currentTime = System.currentTimeMillis();
        if (mLastVisited != null && mLastVisited.size() != 0) {
            // For example, if step 0 became visible at 1000 ms and the page changes at 4000 ms,
            // 3000 is added to stepTimes[0].
            stepTimes[mLastVisited.get(mLastVisited.size() - 1)] += currentTime - currentStepStartTime;
        }

        currentStepStartTime = currentTime;

        mLastVisited.add(position);
        // The selected step and the one after it are loaded on demand, so the next page is usually
        // ready before the user reaches it.
        if (!mSteps.get(position).mHasLoaded) {
            loadWebViewURLAtIndex(position);
        }
        if ((position + 1 < mSteps.size()) && !mSteps.get(position + 1).mHasLoaded) {
            loadWebViewURLAtIndex(position + 1);
        }
        mSteps.get(position).mWasVisited = true;

        mStepTitle.setText(mSteps.get(position).mTitle);
        mStepNr.setText(String.format("%s %s %s", position + 1, getString(R.string.workflow_of), mSteps.size()));
        mPageCounter.setActiveElement(position);
        mPrevStep.setVisibility(View.VISIBLE);
        mNextStep.setVisibility(View.VISIBLE);
        // Both arrows are shown first, then hidden at the ends: position 0 has no previous arrow,
        // and the last position has no next arrow.
        if (position == 0)
            mPrevStep.setVisibility(View.GONE);
        if (position == mSteps.size() - 1)
            mNextStep.setVisibility(View.GONE);
        // Only visible arrows run the dimming animation.
        if (mPrevStep.getVisibility() == View.VISIBLE) {
            mPrevStep.startAnimation(mDimming);
        }
        if (mNextStep.getVisibility() == View.VISIBLE) {
            mNextStep.startAnimation(mDimming);
        }
        // The attachment icons are reset to match the newly selected step's note and photo.
        if (mNoteAttachments != null) {
            if (mNoteAttachments[position] == null || mNoteAttachments[position].equals("")) {
                this.mMenuInstance.findItem(R.id.item_attach_note).setIcon(R.drawable.edit_icon);
            }
            else {
                this.mMenuInstance.findItem(R.id.item_attach_note).setIcon(R.drawable.comment_attached);
            }
        }

        if (mPhotoAttachments != null) {
            if (mPhotoAttachments[position] == null || mPhotoAttachments[position].mBinary.equals("")) {
                this.mMenuInstance.findItem(R.id.item_attach_foto).setIcon(R.drawable.camera_icon);
            }
            else {
                this.mMenuInstance.findItem(R.id.item_attach_foto).setIcon(R.drawable.photo_attached);
            }
        }

        // With all steps mandatory, reaching the last position is what finally enables approve;
        // approve is null until the menu has been created.
        if (currentWorkflow.areAllStepsMandatory && position == currentWorkflow.mStepCount - 1) {
            if (approve != null) {
                approve.setIcon(R.drawable.approve_icon_green);
                approve.setEnabled(true);
            }
        }

        // The pager moves one page at a time from step 0, so reaching the last position means
        // every step has been passed.
        if (position == currentWorkflow.mStepCount - 1) {
            hasVisitedAllSteps = true;
        }

        if (mSteps.get(position).isShareable) {
            stepShare.setVisibility(View.VISIBLE);
        } else {
            stepShare.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the step URL only if the pager already has a child at that index, and only then marks
     * the step as loaded.
     */
    private void loadWebViewURLAtIndex(int index) {
        if (index < viewPager.getChildCount()) {
            WebView webview = (WebView) viewPager.getChildAt(index).findViewById(R.id.rl_wrk_step_web_view_holder)
                    .findViewById(R.id.web_view);
            webview.loadUrl(mSteps.get(index).mUrl);
            mSteps.get(index).mHasLoaded = true;
        }
    }

    /**
     * Reads the web view's tag as a String status, "LOADING" or "READY". While loading, it shows
     * the shared dialog, a new one unless it is already showing, and polls every 500 ms until the
     * page reports ready, then dismisses the dialog. A page that is already ready dismisses any
     * open dialog.
     */
    public static void displayLoadStateForWebView(final WebView webview, final Context context) {
        if (((String) webview.getTag()).equalsIgnoreCase(Constants.LOADING)) {
            if (mProgressDialog == null || !mProgressDialog.isShowing())
                mProgressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.wtg_string_please_wait),
                        true, true);
            final Handler h = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    if (((String) webview.getTag()).equalsIgnoreCase(Constants.READY) && mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    else
                        h.postDelayed(this, 500);
                }
            };
            h.postDelayed(r, 500);
        }
        else if (((String) webview.getTag()).equalsIgnoreCase(Constants.READY) && mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Shows the loading state for the step's web view, if the pager has a child at that index.
     */
    private void displayLoadStateAtIndex(int index) {
        if (index < viewPager.getChildCount()) {
            WebView webview = (WebView) viewPager.getChildAt(index).findViewById(R.id.rl_wrk_step_web_view_holder)
                    .findViewById(R.id.web_view);
            displayLoadStateForWebView(webview, getActivity());
        }
    }

    /**
     * Tells the page it became visible by calling its applicationDidScroll function, but only when
     * the page defines one.
     */
    private void sendApplicationDidScrollNotification(int index) {
        if (index < viewPager.getChildCount()) {
            WebView webview = (WebView) viewPager.getChildAt(index).findViewById(R.id.rl_wrk_step_web_view_holder)
                    .findViewById(R.id.web_view);
            webview.loadUrl("javascript:if(typeof applicationDidScroll == 'function'){applicationDidScroll();}");
        }
    }

    @Override
    public void onClick(View v) {
        int mPageNr = getCurrentStep();
        switch (v.getId()) {
            case R.id.iv_wrk_step_prev_page:
                if (mPageNr > 0)
                    viewPager.setCurrentItem(mPageNr - 1, true);
                break;

            case R.id.iv_wrk_step_next_page:
                if (mPageNr < (mSteps.size() - 1))
                    viewPager.setCurrentItem(mPageNr + 1, true);
                break;
        }
    }

    /**
     * Pauses the first video on a designer page if it is playing. It runs on the previous page at
     * each page change, on the current page when the fragment pauses, and after the update and
     * delete tasks finish.
     */
    private void togglePlayback(final int page) {
        if (mSteps != null && isDesignerPage(mSteps.get(page).mUrl) && page < mSteps.size() && page >= 0) {
            WebView webView = (WebView) viewPager.getChildAt(page).findViewById(R.id.rl_wrk_step_web_view_holder)
                    .findViewById(R.id.web_view);
            String pausePlayback = "javascript:if(!document.getElementsByTagName('video')[0].paused){document.getElementsByTagName('video')[0].pause()}";
            webView.loadUrl(pausePlayback);
        }
    }

    /**
     * OK always starts log entry creation. A ticked checkbox also stores false as the
     * location-error flag, so later runs without a location skip this dialog.
     */
    public void showGPSDisabledAlertDialog(int id_title, int id_message) {
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.location_disabled_dialog, null);
        final CheckBox dontShowAgain = (CheckBox) content.findViewById(R.id.location_disabled_dont_show_again);

        new AlertDialog.Builder(getActivity()).setView(content)
                .setTitle(getActivity().getString(id_title))
                .setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (dontShowAgain.isChecked())
                            Utils.setLocationError(workflowtogo.getInstance(), false);
                        new AsyncLogEntryCreator(mLogEntryCreate).execute();
                    }
                }).create().show();
    }

    @Override
    public void onDestroy() {
        this.cleanUpWorkflowData();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        togglePlayback(getCurrentStep());
        super.onPause();
    }

    /**
     * Resets only the static run flags; the static photo array is cleared in newInstance instead.
     */
    private void cleanUpWorkflowData() {
        WORKFLOW_STARTED = false;
        GPSCoordinates = "";
        TAGOrigin = "";
    }

    /**
     * The finish dialog is skipped for workflows whose id is on the stored disabled list. It is
     * shown through the activity's framework fragment manager.
     */
    private void showFinishWorkflowDialog(Context context, LogEntryUpdate logEntryUpdate, long[] stepTimes) {
        FinishWorkflowDialog dialog = FinishWorkflowDialog.newInstance(logEntryUpdate, currentWorkflow, mSteps, stepTimes);
        ArrayList<Integer> disabled = Utils.getDisabledFinishWorkflowDialogEntries(getActivity());
        if (!disabled.contains(currentWorkflow.mId)) {
            dialog.show(getActivity().getFragmentManager(), FINISH_DIALOG_TAG);
        }
    }

    /**
     * Deletes the log entry whose id is passed in, shows a progress dialog while it runs, and on
     * completion ends the run and optionally returns to the start screen.
     */
    public class AsyncLogEntryDelete extends AsyncTask<Integer, Void, String> {

        private ProgressDialog mProgressDialog;
        private boolean mMenuRefresh = false;

        public AsyncLogEntryDelete(boolean menuRefresh) {
            mMenuRefresh = menuRefresh;
        }

        @Override
        protected void onPreExecute() {
            // Starts the network timer that onPostExecute stops with a status string.
            NetworkChangeReceiver.networkTimerStart();
            mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.wtg_string_please_wait),
                    true, true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            return new WorkflowToGoAPI().deleteLogEntry(params[0], Utils.getUdid(getActivity()), Utils.getUoid(getActivity()));
        }

        @Override
        protected void onPostExecute(String result) {
            // Any reply longer than three characters counts as a response. The stored entry id is
            // reset to -1 only when the message equals "terminated".
            if (result != null && result.length() > 3) {
                NetworkChangeReceiver.networkTimerStop("200");
                LogEntryResponse mLogEntryResponse = ResponseParser.parseLogEntryResponse(result);
                if (mLogEntryResponse.mMessage.equals("terminated"))
                    Utils.putValueToSPreffs(getActivity(), "currently_used_entry_id", -1);
            }
            else {
                NetworkChangeReceiver.networkTimerStop("500");
            }
            // The same toast appears whether or not the deletion succeeded.
            Toast.makeText(workflowtogo.getInstance(), getResources().getString(R.string.wtg_string24), Toast.LENGTH_SHORT).show();
            mProgressDialog.dismiss();
            // When requested, the sliding menu opens and the start screen replaces this one.
            if (mMenuRefresh)
                refreshSMenu();
            cleanUpWorkflowData();
            togglePlayback(getCurrentStep());
            mLastVisited.clear();
            super.onPostExecute(result);
        }
    }

    /**
     * Patches the log entry with the collected steps, then ends the run: it resets the stored
     * entry id, adds the last step's time and shows the finish dialog.
     */
    public class AsyncLogEntryUpdater extends AsyncTask<Integer, Void, String> {

        private ProgressDialog mProgressDialog;
        private LogEntryUpdate mLogEntryUpdate;

        public AsyncLogEntryUpdater(LogEntryUpdate logEntry) {
            mLogEntryUpdate = logEntry;
        }

        @Override
        protected void onPreExecute() {
            NetworkChangeReceiver.networkTimerStart();
            mProgressDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.wtg_string22), true, true);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // The end time is set before queueing, so the queued copy carries it too. The queue
            // key is the hash of the same create object used for the POST element.
            mLogEntryUpdate.endedAt = DateTime.now().toString();
            RequestQueueElement element = new RequestQueueElement(RequestQueueElement.REQUEST_TYPE.PATCH,
                    mLogEntryCreate.hashCode(), currentWorkflow.mTitle, mLogEntryUpdate);
            Utils.addRequestElementToQueue(element);
            return new WorkflowToGoAPI().updateLogEntry(
                    params[0],
                    Utils.getUoid(getActivity()),
                    Utils.getUdid(getActivity()),
                    mLogEntryUpdate.toJson());
        }

        @Override
        protected void onPostExecute(String result) {
            // On "success" the queued PATCH element gets the returned id and the timer stops with
            // "200". Any other message stops it with "304", and no usable reply stops it with
            // "500".
            if (result != null && result.length() > 3) {
                LogEntryResponse mLogEntryResponse = ResponseParser.parseLogEntryResponse(result);
                if (mLogEntryResponse.mMessage.equals("success")) {
                    Utils.updateRequestQueueElement(RequestQueueElement.REQUEST_TYPE.PATCH, mLogEntryCreate.hashCode(),
                            mLogEntryResponse.mId);
                    NetworkChangeReceiver.networkTimerStop("200");
                }
                else {
                    NetworkChangeReceiver.networkTimerStop("304");
                }
            }
            else {
                NetworkChangeReceiver.networkTimerStop("500");
            }

            // The stored entry id is reset on every outcome, so the run ends even if the patch
            // failed.
            Utils.putValueToSPreffs(getActivity(), "currently_used_entry_id", -1);

            // Add elapsed time to final step
            long currentTime = System.currentTimeMillis();
            // The time since the last page change is added to the step still on screen, before the
            // times are shown.
            if (mLastVisited != null && mLastVisited.size() > 0) {
                stepTimes[mLastVisited.get(mLastVisited.size() - 1)] += currentTime - currentStepStartTime;
            }
            refreshSMenu();
            cleanUpWorkflowData();
            // The menu entries are refreshed and the finish dialog is shown only when the menu
            // frame holds a WorkflowToGoMenuFragment.
            if (getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_menu) instanceof WorkflowToGoMenuFragment) {
                ((WorkflowToGoMenuFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.frame_menu))
                        .updateEntries(getActivity());

                showFinishWorkflowDialog(getActivity(), mLogEntryUpdate, stepTimes);

            }

            togglePlayback(getCurrentStep());
            mLastVisited.clear();
            Toast.makeText(getActivity(), getResources().getString(R.string.wtg_string23), Toast.LENGTH_SHORT).show();
            mProgressDialog.dismiss();
            super.onPostExecute(result);
        }
    }

    /**
     * Posts the create request with no progress dialog; it stores the returned entry id that the
     * later tasks rely on.
     */
    public class AsyncLogEntryCreator extends AsyncTask<Void, Void, String> {

        private LogEntryCreate mLogEntry;

        public AsyncLogEntryCreator(LogEntryCreate mLogEntry) {
            this.mLogEntry = mLogEntry;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The start time is set before queueing, so both the queued element and the sent JSON
            // include it.
            mLogEntry.startedAt = DateTime.now().toString();
            RequestQueueElement element = new RequestQueueElement(RequestQueueElement.REQUEST_TYPE.POST, mLogEntry.hashCode(),
                    currentWorkflow.mTitle, mLogEntry);
            Utils.addRequestElementToQueue(element);
            return new WorkflowToGoAPI().createLogEntry(Utils.getUoid(getActivity()), Utils.getUdid(getActivity()),
                    mLogEntry.mWorkflow.mId, new Gson().toJson(mLogEntry));
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && result.length() > 3) {
                LogEntryResponse mLogEntryResponse = ResponseParser.parseLogEntryResponse(result);
                if (mLogEntryResponse != null) {
                    // Success means a non-zero id and no message. The server's message, if any, is
                    // shown as a toast; otherwise a generic error is shown.
                    if (mLogEntryResponse.mId != 0 && mLogEntryResponse.mMessage == null) {
                        Utils.putValueToSPreffs(getActivity(), "currently_used_entry_id", mLogEntryResponse.mId);
                        Utils.updateRequestQueueElement(RequestQueueElement.REQUEST_TYPE.POST, mLogEntry.hashCode(),
                                mLogEntryResponse.mId);
                        WORKFLOW_STARTED = true;
                    }
                    else {
                        if (mLogEntryResponse.mMessage != null) {
                            Toast.makeText(getActivity(), mLogEntryResponse.mMessage, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(getActivity(), "Error creating log entry", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            else {
                Toast.makeText(getActivity(), "Error creating log entry", Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Shows a progress dialog and starts collection 100 ms later. The dialog is dismissed as soon
     * as the method returns, while designer-page callbacks may still be pending; the updater shows
     * its own dialog for the request.
     */
    private void approveWorkflow() {
        final ProgressDialog mProgressDialog = ProgressDialog.show(getActivity(), "",
                getResources().getString(R.string.wtg_string21), true, true);
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                prepareDataForLogEntryUpdate();
                mProgressDialog.dismiss();
            }
        }, 100);
    }

    /**
     * Confirming approves at once. A ticked checkbox also stores this workflow's id, so
     * onOptionsItemSelected skips this dialog next time. Declining leaves the run unchanged.
     */
    private void showFinishWorkflowWithoutAllStepsDialog() {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.not_all_steps_visited_dialog, null);
        final CheckBox dontShowAgain = (CheckBox) contentView.findViewById(R.id.not_all_steps_dont_show_again);
        new AlertDialog.Builder(getActivity()).setView(contentView)
                .setTitle(R.string.finish_workflow_without_all_steps_dialog_title)
                .setPositiveButton(R.string.finish_workflow_without_all_steps_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (dontShowAgain.isChecked()) {
                            Utils.setDisabledFinishWorkflowWithoutAllStepsDialogEntry(workflowtogo.getInstance(),
                                    currentWorkflow.mId);

                        }
                        approveWorkflow();
                    }
                }).setNegativeButton(R.string.finish_workflow_without_all_steps_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // nothing
                    }
                }).create().show();
    }
}
