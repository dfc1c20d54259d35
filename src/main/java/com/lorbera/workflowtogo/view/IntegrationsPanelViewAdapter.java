/*
 * Shows integration settings rows, each carrying an Integration in its data field plus an enabled
 * flag. getView reuses rows through a ViewHolder attached as the view's tag, and it treats a null
 * list as empty. The enabled flag sets the switch image's activated state and chooses black or
 * gray text.
 */
package com.lorbera.workflowtogo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbera.workflowtogo.model.Integration;
import com.lorbera.workflowtogo.model.SettingsPanelViewItem;

import eu.newish.workflowtogo.R;

import java.util.ArrayList;

public class IntegrationsPanelViewAdapter extends ArrayAdapter<SettingsPanelViewItem> {
        private Context context;
        /**
         * This is the same list reference handed to the ArrayAdapter constructor, so the count and
         * rows read here follow that list.
         */
        private ArrayList<SettingsPanelViewItem> objects;

        public IntegrationsPanelViewAdapter(Context context, ArrayList<SettingsPanelViewItem> objects) {
                super(context, R.layout.view_settings_page_item, objects);
                this.context = context;
                this.objects = objects;
        }

        @Override
        public void notifyDataSetChanged() {
                super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
                // A null list gives zero rows instead of throwing.
                return objects != null ? objects.size() : 0;
        }

        @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;

        // A row is inflated only when there is no recycled view to reuse. Its child views are
        // looked up once and cached in the tag, so later calls skip findViewById.
        if(view == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.view_settings_page_item_integrations, null);
            viewHolder = new ViewHolder();
            viewHolder.content = (TextView) view.findViewById(R.id.sett_page_item_content);
            viewHolder.switchIntegration = (ImageView) view.findViewById(R.id.sett_page_item_switch);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        SettingsPanelViewItem mSettPanelItem = objects.get(position);
        if(mSettPanelItem != null) {
                // The item's generic data is cast to Integration, so every item in this adapter
                // must carry an Integration or null.
                Integration integration = (Integration) mSettPanelItem.data;
                if(integration != null) {
                        viewHolder.content.setText(integration.type);
                }
                // Both the switch state and the text color are set on every call, because a
                // recycled row may still show another item's state.
                viewHolder.switchIntegration.setActivated(mSettPanelItem.enabled);
                viewHolder.content.setTextColor(context.getResources().getColor(mSettPanelItem.enabled ? R.color.black : R.color.gray));
        }

        return view;
    }

        private static class ViewHolder {
                public TextView content;
                public ImageView switchIntegration;
        }
}
