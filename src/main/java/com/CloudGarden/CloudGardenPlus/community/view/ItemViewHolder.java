/*
 * Wraps one inflated list row and keeps each child view it looks up in a cache keyed by id, so
 * later binds of the same row skip findViewById. Every setter goes through getView, so they all
 * share that cache and cast the found view to the type they need.
 */
package com.CloudGarden.CloudGardenPlus.community.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** A list row inflated from a layout; its views are found by id once and kept. */
public class ItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Holds only ids already asked for. A null from findViewById is stored too, but get then
     * returns null, so that id is searched again next time.
     */
    private final SparseArray<View> views = new SparseArray<>();

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    public static ItemViewHolder create(Context context, ViewGroup parent, int layoutId) {
        // attachToRoot is false because the parent only supplies layout params; RecyclerView adds
        // the row to itself.
        return new ItemViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    public View getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public ImageView getImageView(int viewId) {
        return (ImageView) getView(viewId);
    }

    public void setText(int viewId, String text) {
        ((TextView) getView(viewId)).setText(text);
    }

    public void setVisible(int viewId, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view takes no space in the row.
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setImageResource(int viewId, int drawableId) {
        getImageView(viewId).setImageResource(drawableId);
    }

    public void setBackgroundColorRes(int viewId, int colorId) {
        // colorId is a color resource id, resolved through the row's context, not a color value.
        getView(viewId).setBackgroundColor(ContextCompat.getColor(itemView.getContext(), colorId));
    }

    public void setBackgroundRes(int viewId, int resId) {
        getView(viewId).setBackgroundResource(resId);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
    }
}
