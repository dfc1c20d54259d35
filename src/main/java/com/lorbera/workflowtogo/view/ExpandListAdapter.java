/*
 * Supplies an ExpandableListView with the menu groups and their rows, and each group's mId decides
 * how many children it has, which item backs each child and how the row is laid out. The ALL group
 * shows a sort-switch row before its togos, so getChildrenCount, getChild and getChildView all
 * shift its togo indexes by one, and they must keep doing so together. The public static
 * areTogosSortedByKeyword flag is read only while rows are bound, so it picks the sort button
 * backgrounds and the keyword header rows. One click listener, passed in, serves the sort buttons
 * and every favourite icon. getGroupView can remove the HISTORY group from the caller's own list
 * while the list is being drawn.
 */
package com.lorbera.workflowtogo.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbera.workflowtogo.fragment.WorkflowToGoMenuFragment;
import com.lorbera.workflowtogo.model.Beacon;
import com.lorbera.workflowtogo.model.ExpandListGroup;
import com.lorbera.workflowtogo.model.LogEntry;
import com.lorbera.workflowtogo.model.Togo;
import com.lorbera.workflowtogo.utils.Utils;

import eu.newish.workflowtogo.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class ExpandListAdapter extends BaseExpandableListAdapter
{
    /**
     * Used to get the layout inflater, drawables and strings while binding rows.
     */
    private Context mContext;
    /**
     * Kept by reference, not copied, so the caller's list and this adapter see the same groups,
     * and a removal in getGroupView changes the caller's list too.
     */
    private ArrayList<ExpandListGroup> mExpandListGroups;
    private LayoutInflater mInflater;
    /**
     * Shared by the title and keyword sort buttons and every favourite icon, so the listener has
     * to tell them apart by the view it receives.
     */
    private View.OnClickListener mOnClickListener;

    /**
     * Static, so every instance of this adapter reads the same value. Rows already drawn keep
     * their look until they are bound again, so whoever changes the flag has to make the list
     * redraw.
     */
    public static boolean areTogosSortedByKeyword = false;

    public ExpandListAdapter(Context context, ArrayList<ExpandListGroup> expandListGroups,
                             View.OnClickListener listener) {
        mContext = context;
        mExpandListGroups = expandListGroups;
        mOnClickListener = listener;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * For the ALL group, position 0 is the sort-switch row and gives null, and position n gives
     * mTogos[n-1]. For example, with three togos, positions 0 to 3 are valid and position 2
     * returns mTogos[1]. A BEACONS child is converted through its beacon's workflow. Any other
     * group indexes mTogos directly, and a position past the end gives null.
     */
    @Override
    public Togo getChild(int groupPosition, int childPosition)
    {
        Togo result = null;
        ExpandListGroup elg = mExpandListGroups.get(groupPosition);
        if (elg.mId == WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.ALL &&
                groupPosition < mExpandListGroups.size() &&
                childPosition < elg.mTogos.size() + 1 ) {
            if (childPosition > 0) {
                result = elg.mTogos.get(childPosition - 1);
            }
        } else if (elg.mId == WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.BEACONS &&
                groupPosition < mExpandListGroups.size() &&
                childPosition < elg.mBeacons.size()) {
            result = elg.mBeacons.get(childPosition).workflow.convertToTogo();
        } else if (groupPosition < mExpandListGroups.size() &&
                   childPosition < elg.mTogos.size() ) {
            result = elg.mTogos.get(childPosition);
        }
        return result;
    }

    /**
     * Returns the log entry behind a row without checking the group's kind, so it is meant for
     * HISTORY rows; a position out of range gives null.
     */
    public LogEntry getEntryChild(int groupPosition, int childPosition) {
        LogEntry result = null;
        if (groupPosition < mExpandListGroups.size()) {
            ExpandListGroup elg = mExpandListGroups.get(groupPosition);
            if (childPosition < elg.mEntries.size()) {
                result = elg.mEntries.get(childPosition);
            }
        }
        return result;
    }

    /**
     * Gives the raw Beacon, whereas getChild hands back the beacon's workflow as a Togo; a
     * position out of range gives null.
     */
    public Beacon getBeaconChild(int groupPosition, int childPosition) {
        Beacon result = null;
        if (groupPosition < mExpandListGroups.size()) {
            ExpandListGroup elg = mExpandListGroups.get(groupPosition);
            if (childPosition < elg.mBeacons.size()) {
                result = elg.mBeacons.get(childPosition);
            }
        }
        return result;
    }

    /**
     * Every child shares the id 0, which hasStableIds returning false allows.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return 0;
    }

    /**
     * Views are recycled across groups of every kind, so each branch sets the visibility of all
     * three content layouts and the background again. Otherwise a view last used for a keyword
     * header or a beacon could show its old layout in another group.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent)
    {
        ViewChildHolder holder;
        // Inflates a new row only when nothing can be reused, and caches its subviews in the tag
        // so later binds skip findViewById.
        if (convertView == null) {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_item_expand_child, null);
            holder = new ViewChildHolder();
            holder.mText = (TextView) convertView.findViewById(R.id.tv_list_item_expand_child_wo_title);
            holder.mFavIcon = (ImageView) convertView.findViewById(R.id.iv_list_item_expand_child_wo_favorite);
            holder.mSwitchContentLayout = (LinearLayout) convertView.findViewById(R.id.ll_list_item_expan_child_switch_content);
            holder.mWorkflowObjectLayout = (RelativeLayout) convertView.findViewById(R.id.rl_list_item_expan_child_workflow_obj);
            holder.mSwitchContentLayoutButtonTitle = (Button) convertView.findViewById(R.id.btn_list_item_expand_child_sc_title);
            holder.mSwitchContentLayoutButtonKeyword = (Button) convertView.findViewById(R.id.btn_list_item_expand_child_sc_keyword);
            holder.mKeywordLayout = (LinearLayout) convertView.findViewById(R.id.ll_list_item_expan_child_keyword);
            holder.mKeywordName = (TextView) convertView.findViewById(R.id.tv_list_item_expand_child_key_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewChildHolder) convertView.getTag();
        }
        // BEACONS rows hide the favourite icon, so it is made visible again before every bind.
        holder.mFavIcon.setVisibility(View.VISIBLE);

        // HISTORY and BEACONS rows turn on multi-line text with no ellipsis, so the single-line,
        // end-ellipsized default is restored first.
        holder.mText.setSingleLine(true);
        holder.mText.setEllipsize(TextUtils.TruncateAt.END);

        // getGroup returns null for a position past the end, and in that case the row is returned
        // with only the reset defaults and the icon tags.
        ExpandListGroup elg = getGroup(groupPosition);
        if (elg != null)
        {
            if (elg.mId == WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.ALL) {
                // The sort-switch row hides both the togo layout and the keyword layout, and wires
                // both buttons to the shared listener.
                if (childPosition == 0) {
                    holder.mWorkflowObjectLayout.setVisibility(View.GONE);
                    holder.mKeywordLayout.setVisibility(View.GONE);
                    holder.mSwitchContentLayout.setVisibility(View.VISIBLE);
                    holder.mSwitchContentLayoutButtonTitle.setOnClickListener(mOnClickListener);
                    holder.mSwitchContentLayoutButtonKeyword.setOnClickListener(mOnClickListener);
                    // The selected background marks the active sort order. Keyword sorting
                    // highlights the keyword button, and title sorting highlights the title
                    // button.
                    if (areTogosSortedByKeyword) {
                        holder.mSwitchContentLayoutButtonKeyword.setBackgroundResource(R.drawable.btn_keywords_sort_sel_background);
                        holder.mSwitchContentLayoutButtonTitle.setBackgroundResource(R.drawable.btn_titles_sort_back);
                    } else {
                        holder.mSwitchContentLayoutButtonKeyword.setBackgroundResource(R.drawable.btn_keywords_sort_back);
                        holder.mSwitchContentLayoutButtonTitle.setBackgroundResource(R.drawable.btn_titles_sort_sel_background);
                    }
                } else if ((childPosition - 1) < elg.mTogos.size()){
                    holder.mSwitchContentLayout.setVisibility(View.GONE);
                    Togo mTogo = elg.mTogos.get(childPosition - 1);
                    if (mTogo != null) {
                        String title = mTogo.mTitle;
                        try {
                            // Only the row shows the decoded title; the model keeps the text as
                            // it came, so drawing the row again does not decode it twice.
                            title = URLDecoder.decode(mTogo.mTitle,"utf-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // When togos are sorted by keyword, an entry whose mDescription is exactly
                        // "KEY" is drawn as a keyword header. It gets the separator background and
                        // its decoded title in mKeywordName, and every other entry is drawn as a
                        // normal togo row.
                        if (areTogosSortedByKeyword) {
                            if (mTogo.mDescription != null && mTogo.mDescription.equals("KEY")) {
                                holder.mWorkflowObjectLayout.setVisibility(View.GONE);
                                holder.mKeywordLayout.setVisibility(View.VISIBLE);
                                convertView.setBackgroundResource(R.drawable.list_view_separator_background);
                                holder.mText.setTextColor(Color.WHITE);
                                if (title != null){
                                    holder.mKeywordName.setText(title);
                                }
                            } else {
                                holder.mKeywordLayout.setVisibility(View.GONE);
                                holder.mWorkflowObjectLayout.setVisibility(View.VISIBLE);
                                convertView.setBackgroundResource(R.drawable.list_view_cell_selected_background);
                                holder.mText.setTextColor(Color.WHITE);
                                if (title != null) {
                                    holder.mText.setText(title);
                                }
                            }
                        } else {
                            holder.mKeywordLayout.setVisibility(View.GONE);
                            holder.mWorkflowObjectLayout.setVisibility(View.VISIBLE);
                            convertView.setBackgroundResource(R.drawable.list_view_cell_selected_background);
                            holder.mText.setTextColor(Color.WHITE);
                            if (title != null) {
                                holder.mText.setText(title);
                            }
                        }
                        // The icon follows the togo's own mIsOnFavoritesList flag, so any change
                        // to that flag shows up the next time the row is bound.
                        if (mTogo.mIsOnFavoritesList) {
                            holder.mFavIcon.setImageResource(R.drawable.favorite_marked);
                        } else {
                            holder.mFavIcon.setImageResource(R.drawable.favorite_unmarked_yellow);
                        }
                    }
                }
            } else if (elg.mId == WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.FAVOURITES) {
                holder.mKeywordLayout.setVisibility(View.GONE);
                holder.mSwitchContentLayout.setVisibility(View.GONE);
                holder.mWorkflowObjectLayout.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.drawable.list_view_cell_selected_background);
                holder.mText.setTextColor(Color.WHITE);
                Togo mTogo = elg.mTogos.get(childPosition);
                if (mTogo.mTitle != null) {
                    holder.mText.setText(mTogo.mTitle);
                }
                // Binding the row sets the model's favourite flag, so every togo drawn in this
                // group ends up flagged, even if it was not flagged before.
                mTogo.mIsOnFavoritesList = true;
                holder.mFavIcon.setImageResource(R.drawable.favorite_marked);
            } else if (elg.mId == WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.HISTORY) {
                holder.mKeywordLayout.setVisibility(View.GONE);
                holder.mSwitchContentLayout.setVisibility(View.GONE);
                holder.mWorkflowObjectLayout.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.drawable.list_view_cell_selected_background);
                holder.mText.setTextColor(Color.WHITE);
                holder.mText.setEllipsize(null);
                holder.mText.setSingleLine(false);

                LogEntry entry = elg.mEntries.get(childPosition);
                // A completed entry shows its end time with no icon. The 'T' between date and time
                // becomes a space, and only the suffixes "+01:00" and "+02:00" are removed, so any
                // other offset stays in the text. " (Scan)" and " (Beacon)" are added when the
                // entry's flags are set.
                if (entry.isCompleted) {
                    holder.mFavIcon.setImageDrawable(null);
                    String dateTime = entry.mEndedAt.replace("T", " ").replace("+01:00", "").replace("+02:00", "");
                    holder.mText.setText(entry.mTitle + "\n" + dateTime
                            + (entry.mIsScanned ? " (Scan)" : "")
                            + (entry.mIsBeacon ? " (Beacon)" : ""));
                } else {
                    // An entry that is not completed gets the not-uploaded icon and the
                    // unsynchronized string under its title.
                    holder.mFavIcon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.not_uploaded_entry));
                    holder.mText.setText(entry.mTitle + "\n" + mContext.getResources().getString(R.string.entry_unsynchronized));
                }
            } else if (elg.mId == WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.BEACONS) {
                holder.mKeywordLayout.setVisibility(View.GONE);
                holder.mSwitchContentLayout.setVisibility(View.GONE);
                holder.mWorkflowObjectLayout.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.drawable.list_view_cell_selected_background);
                holder.mText.setTextColor(Color.WHITE);
                holder.mText.setEllipsize(null);
                holder.mText.setSingleLine(false);

                Beacon beacon = elg.mBeacons.get(childPosition);
                holder.mText.setText(beacon.workflow.mTitle +
                        (beacon.mLocations != null && beacon.mLocations.size() > 0 ?
                        "\n" + TextUtils.join(", ", beacon.mLocations) : ""));
                // The icon is hidden, not gone, so the row keeps its layout. Its tags and listener
                // are still set below.
                holder.mFavIcon.setVisibility(View.INVISIBLE);
            }
        }
        // Every row's icon carries its group and child positions, so the shared listener can look
        // the item up through getChild, getEntryChild or getBeaconChild.
        holder.mFavIcon.setTag(R.id.expand_list_group_id, groupPosition);
        holder.mFavIcon.setTag(R.id.expand_list_child_id, childPosition);
        holder.mFavIcon.setOnClickListener(mOnClickListener);
        return convertView;
    }

    /**
     * HISTORY counts its log entries, ALL counts its togos plus one for the switch row, BEACONS
     * counts its beacons, and other groups count their togos. A null list counts as 0 rows, except
     * for ALL: with an empty but non-null list it still has 1 row, the switch.
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        int result = 0;
        ExpandListGroup elg = mExpandListGroups.get(groupPosition);
        if (elg.mId == WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.HISTORY) {
            result = elg.mEntries != null ? elg.mEntries.size() : 0;
        } else if (elg.mId == WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.ALL &&
                   groupPosition < mExpandListGroups.size() &&
                   elg.mTogos != null) {
            // the first child of the "all" group is the sort switch row
            result = elg.mTogos.size() + 1;
        } else if (elg.mId == WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.BEACONS &&
                groupPosition < mExpandListGroups.size() &&
                elg.mBeacons != null) {
            result = elg.mBeacons.size();
        } else if (groupPosition < mExpandListGroups.size() && elg.mTogos != null) {
            result = elg.mTogos.size();
        }
        return result;
    }

    /**
     * Returns null for a position past the end rather than throwing, and both view methods check
     * for that null.
     */
    @Override
    public ExpandListGroup getGroup(int groupPosition)
    {
        return groupPosition < mExpandListGroups.size() ?
               mExpandListGroups.get(groupPosition) :
               null;
    }

    @Override
    public int getGroupCount()
    {
        return mExpandListGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return 0;
    }

    /**
     * Casts the parent to ExpandableListView, so this adapter only works when attached to one. The
     * view is needed to collapse groups and to read their expanded state.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        ViewGroupHolder holder;
        ExpandableListView elv = (ExpandableListView) parent;
        if (convertView == null)
        {
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.list_item_expand_group, null);
            holder = new ViewGroupHolder();
            holder.mIcon = (ImageView) convertView.findViewById(R.id.iv_list_item_expand_group_icon);
            holder.mText = (TextView) convertView.findViewById(R.id.tv_list_item_expand_group_title);
            holder.mIndicator = (ImageView) convertView.findViewById(R.id.iv_list_item_expand_group_indicator);
            holder.mBeaconsNum = (TextView) convertView.findViewById(R.id.tv_list_item_expand_group_beacon_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewGroupHolder) convertView.getTag();
        }

        ExpandListGroup elg = getGroup(groupPosition);
        if (elg != null)
        {
            // When no entries list is stored, the HISTORY group is collapsed and removed from the
            // shared list, and the adapter is notified. That shifts every later group's position,
            // so the list has to query the counts and views again, and this row's text and icon
            // are not set.
            if (elg.mId == WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.HISTORY && Utils.getEntriesList(mContext) == null) {
                elv.collapseGroup(groupPosition);
                mExpandListGroups.remove(elg);
                this.notifyDataSetChanged();
            } else {
                holder.mText.setText(elg.mName);
                // An mIconRes of 0 means the group has no icon, so any drawable left from a
                // recycled view is cleared.
                if (elg.mIconRes == 0) {
                    holder.mIcon.setImageDrawable(null);
                } else {
                    holder.mIcon.setImageResource(elg.mIconRes);
                }

                // Groups without mIndicator clear the arrow. The others show the expand arrow
                // while collapsed and the contract arrow while expanded.
                if (elg.mIndicator == false) {
                    holder.mIndicator.setImageDrawable(null);
                } else {
                    if (elv.isGroupExpanded(groupPosition) == false)
                        holder.mIndicator.setImageResource(R.drawable.expand_arrow);
                    else
                        holder.mIndicator.setImageResource(R.drawable.contract_arrow);
                }
            }
            // Only the BEACONS group shows a count badge, and a null beacon list shows 0. Other
            // groups hide the badge and reset it to 0 so a recycled view does not carry an old
            // count.
            if (elg.mId == WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.BEACONS) {
                holder.mBeaconsNum.setVisibility(View.VISIBLE);
                holder.mBeaconsNum.setText(Integer.toString(elg.mBeacons != null? elg.mBeacons.size() : 0));
            } else {
                holder.mBeaconsNum.setVisibility(View.GONE);
                holder.mBeaconsNum.setText(Integer.toString(0));
            }

            // Divider groups always use the separator background. Other groups switch between the
            // selected and normal backgrounds depending on whether they are expanded.
            if (elg.mId == WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.NEWS_DIVIDER ||
                    elg.mId == WorkflowToGoMenuFragment.PANEL_ELEMENT_TYPE.TASKS_DIVIDER) {
                convertView.setBackgroundResource(R.drawable.list_view_separator_background);
            } else {
                if (elv.isGroupExpanded(groupPosition)) {
                    convertView.setBackgroundResource(R.drawable.list_view_cell_selected_background);
                } else {
                    convertView.setBackgroundResource(R.drawable.lv_item_background);
                }
            }
        }
        return convertView;
    }

    /**
     * Caches the subviews of a group row in the row's tag.
     */
    private static class ViewGroupHolder
    {
        public ImageView mIcon;
        public TextView mText;
        public TextView mBeaconsNum;
        public ImageView mIndicator;
    }

    /**
     * Caches the subviews of a child row. A single layout holds the switch row, the keyword header
     * and the togo, beacon and history rows, and binding shows or hides parts of it.
     */
    private static class ViewChildHolder
    {
        public TextView mText;
        public ImageView mFavIcon;
        public LinearLayout mSwitchContentLayout;
        public RelativeLayout mWorkflowObjectLayout;
        public Button mSwitchContentLayoutButtonTitle;
        public Button mSwitchContentLayoutButtonKeyword;
        public LinearLayout mKeywordLayout;
        public TextView mKeywordName;
    }

    @Override
    public boolean hasStableIds()
    {
        return false;
    }

    /**
     * Every child can be selected, including the sort-switch row of the ALL group.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }


}
