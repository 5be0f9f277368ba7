/*
 * Shows the plant type names from a string array resource in a modal popup anchored to a view, and
 * reports the tapped name through a listener. The constructor builds the popup once. The listener
 * may be set before or after, since the click handler reads the field at click time. show can be
 * called again with another anchor.
 */
package com.CloudGarden.CloudGardenPlus.common;

import android.content.Context;
import android.support.v7.widget.ListPopupWindow;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.CloudGarden.CloudGardenPlus.R;

/** A drop-down of the plant types (R.array.plant_types) under the row it is shown from. */
public class PlantTypePicker {

    public interface OnTypeSelectedListener {
        void onTypeSelected(String type);
    }

    private final ListPopupWindow popup;
    private OnTypeSelectedListener listener;

    public PlantTypePicker(Context context) {
        // The array is final so the click handler can index it with the tapped position, which
        // lines up because the adapter is built from this same array.
        final String[] types = context.getResources().getStringArray(R.array.plant_types);
        popup = new ListPopupWindow(context);
        popup.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, types));
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener the tap is ignored. Nothing here dismisses the popup after a
                // pick; the caller calls dismiss.
                if (listener != null) {
                    listener.onTypeSelected(types[position]);
                }
            }
        });
    }

    public void setOnTypeSelectedListener(OnTypeSelectedListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // The anchor must be set before show, because the popup positions itself under it.
        popup.setAnchorView(anchor);
        popup.show();
    }

    public void dismiss() {
        popup.dismiss();
    }
}
