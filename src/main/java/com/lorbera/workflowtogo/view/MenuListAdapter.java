/*
 * Renders rows of the navigation menu from MenuListItem objects, recycling views through a
 * ViewHolder stored in each row's tag. Rows are styled by title: a "Workflows" row becomes an
 * icon-less separator, a "Scan" row gets a blue background, and the rest get the normal background
 * with their icon resource. The row whose icon is the organization icon also shows an avatar image
 * and a role. Both values come from stored preferences, and the avatar is read as a file under the
 * logos folder on external storage.
 */
package com.lorbera.workflowtogo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbera.workflowtogo.model.MenuListItem;
import com.lorbera.workflowtogo.utils.Utils;

import eu.newish.workflowtogo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class MenuListAdapter extends ArrayAdapter<MenuListItem> {
    private Context mContext;
    /**
     * This is computed once, when the class loads, from the external storage root plus "/logos".
     * Avatar file names from preferences are resolved against it.
     */
    private static String logosPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/logos";
    // Constructors
    public MenuListAdapter(Context context, ArrayList<MenuListItem> objects)
    {
        super(context, R.layout.list_item_menu, objects);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;

        ViewHolder viewHolder;

        if(view == null)
        {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = mInflater.inflate(R.layout.list_item_menu, null);
            viewHolder = new ViewHolder();

            viewHolder.mIcon = (ImageView) view.findViewById(R.id.iv_list_item_menu);
            viewHolder.mText = (TextView) view.findViewById(R.id.tv_list_item_menu);
            viewHolder.mRoleText = (TextView) view.findViewById(R.id.tv_list_item_menu_role);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) view.getTag();
        }

        MenuListItem mMenuListItem = getItem(position);
        if(mMenuListItem != null)
        {
            viewHolder.mText.setText(mMenuListItem.mTitle);
            // Only the organization row below shows the role, so a recycled row hides it first.
            viewHolder.mRoleText.setVisibility(View.GONE);
            // Titles are matched ignoring case, and a null title skips both special cases. Every
            // branch sets its own background, because a recycled row would otherwise keep the
            // previous row's background.
            if (mMenuListItem.mTitle != null && mMenuListItem.mTitle.equalsIgnoreCase("Workflows")) {
                viewHolder.mIcon.setImageDrawable(null);
                view.setBackgroundResource(R.drawable.list_view_separator_background);
            } else {
                if (mMenuListItem.mTitle != null && mMenuListItem.mTitle.equalsIgnoreCase("Scan")) {
                    view.setBackgroundResource(R.drawable.lv_item_background_blue);
                } else {
                    view.setBackgroundResource(R.drawable.lv_item_background);
                }
                // An icon resource of 0 clears the image, so a recycled row does not keep an old
                // icon.
                if (mMenuListItem.mIconRes == 0) {
                    viewHolder.mIcon.setImageDrawable(null);
                } else {
                    viewHolder.mIcon.setImageResource(mMenuListItem.mIconRes);
                }

                if (mMenuListItem.mIconRes == R.drawable.organization_icon) {
                    // The avatar is the file named by the "currently_used_avatar" preference
                    // inside logosPath. If no preference is stored, the organization icon resource
                    // set above stays.
                    String avatar = Utils.getStringFromSPreffs(mContext, "currently_used_avatar");
                    if (avatar != null) {
                        File file = new File (logosPath,avatar);
                        FileInputStream fis = null;
                        try {
                            // A missing file is only logged and leaves fis null. The stream is
                            // closed right after decoding whether or not decoding worked.
                            fis = new FileInputStream(file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // The resource icon is replaced only when a bitmap was actually decoded.
                        if (bitmap != null) {
                            viewHolder.mIcon.setImageBitmap(bitmap);
                        }
                    }
                    String currentRole = Utils.getStringFromSPreffs(mContext, "currently_used_role");
                    // A non-empty role is shown with a "- " prefix, so "Admin" becomes "- Admin".
                    // A null or empty role clears the text.
                    if (currentRole != null && !currentRole.equalsIgnoreCase("")) {
                        viewHolder.mRoleText.setText("- " + currentRole);
                    }
                    else {
                        viewHolder.mRoleText.setText("");
                    }
                    viewHolder.mRoleText.setVisibility(View.VISIBLE);
                }
            }
        }
        return view;
    }

    private static class ViewHolder
    {
        public TextView mText;
        public TextView mRoleText;
        public ImageView mIcon;
    }
}
