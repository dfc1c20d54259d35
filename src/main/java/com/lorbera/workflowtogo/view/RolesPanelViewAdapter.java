/*
 * Lists roles as a grouped settings list and marks the role whose id matches the saved role id.
 * Rows reuse their views through ViewHolder, and each item's data field is cast to Role.
 */
package com.lorbera.workflowtogo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorbera.workflowtogo.model.Role;
import com.lorbera.workflowtogo.model.SettingsPanelViewItem;
import com.lorbera.workflowtogo.utils.Utils;

import eu.newish.workflowtogo.R;

import java.util.ArrayList;

public class RolesPanelViewAdapter extends ArrayAdapter<SettingsPanelViewItem>{
    private Context mContext;
    /**
     * The same list given to the superclass. getCount and getView read it directly, and a null
     * list gives zero rows.
     */
    private ArrayList<SettingsPanelViewItem> mObjects;
      
    public RolesPanelViewAdapter(Context context, ArrayList<SettingsPanelViewItem> objects) {
        super(context, R.layout.view_settings_page_item, objects);
        mContext = context;
        mObjects = objects;
    }
    
    @Override
    public int getCount() {
        return (mObjects != null) ? mObjects.size() : 0;
    };
      
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;      
          
        // A new row is inflated and its child views are cached in a ViewHolder on its tag; a
        // recycled row takes the cached holder.
        if(row == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.view_settings_page_item, null);
            holder = new ViewHolder();
            
            holder.mContent = (RelativeLayout) row.findViewById(R.id.rl_sett_page_item_content);
            holder.mEditMode = (ImageView) row.findViewById(R.id.iv_sett_page_item_edit_mode);
            holder.mContentOption = (TextView) row.findViewById(R.id.tv_sett_page_item_content_option);
            holder.mItemSelected = (ImageView) row.findViewById(R.id.iv_sett_page_item_selected); 
            holder.mDeleteButton = (Button) row.findViewById(R.id.btn_sett_page_item_delete);
            holder.mOrganizationLogo = (ImageView) row.findViewById(R.id.iv_sett_page_item_organization_logo);
            
            row.setTag(holder);
        } else {
            holder = (ViewHolder)row.getTag();
        }
        
        // Hidden on every bind, recycled rows included; this adapter never shows them.
        holder.mDeleteButton.setVisibility(View.GONE);
        holder.mOrganizationLogo.setVisibility(View.GONE);
        holder.mEditMode.setVisibility(View.GONE);
        
        SettingsPanelViewItem mSettPanelItem = mObjects.get(position);
          
        if(mSettPanelItem != null) {
            Role role = (Role) mSettPanelItem.data;
            if(role != null) {
                if(role.mRole != null) {
                    holder.mContentOption.setText(role.mRole);
                }
                
                // A saved role id of 0 counts as no selection, so a role with id 0 is never
                // marked.
                if(Utils.getRid(mContext) != 0 && role.mId == Utils.getRid(mContext)) {
                    holder.mItemSelected.setImageResource(R.drawable.tableview_selected);
                } else {
                    holder.mItemSelected.setImageResource(R.drawable.tableview_unselected);
                }
            }
            
            // When the list holds a single role it is shown in gray; otherwise rows are black.
            holder.mContentOption.setTextColor(mContext.getResources().getColor(
                    (getCount() == 1) ? R.color.gray : R.color.black));
            
            
            // The backgrounds give the group its ends. A lone row gets the single-item shape, and
            // the first and last rows get their own shapes. With two rows, position 0 gets the
            // first shape and position 1 the last.
            if(getCount() == 1) {
                holder.mContent.setBackgroundResource(R.drawable.organization_list_single_item_background);
            } else {
                if(position == 0) {
                    holder.mContent.setBackgroundResource(R.drawable.organization_list_item_first_background);
                } 
                if (position == getCount() - 1) {
                    holder.mContent.setBackgroundResource(R.drawable.organization_list_item_last_background);
                }
            }
        }      
        return row;
    }      
    
    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    private static class ViewHolder {
        public RelativeLayout mContent;
        public ImageView mEditMode;
        public TextView mContentOption;
        public Button mDeleteButton;
        public ImageView mItemSelected;
        public ImageView mOrganizationLogo;
    }
}
