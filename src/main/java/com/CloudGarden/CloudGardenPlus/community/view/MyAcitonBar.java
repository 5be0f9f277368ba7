/*
 * Builds the title bar in code rather than from a layout. A white title takes all spare width,
 * followed by an image button and a text button that both start hidden until a screen shows them.
 * Each setter touches only one of the three child views.
 */
package com.CloudGarden.CloudGardenPlus.community.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;

/** The title bar at the top of each screen: a title, an image button and a text button. */
public class MyAcitonBar extends LinearLayout {
    private final TextView title;
    private final ImageView iv1;
    private final TextView post;

    public MyAcitonBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.color.colorPrimary);
        title = new TextView(context);
        title.setTextColor(0xffffffff);
        title.setTextSize(18);
        // Width 0 with weight 1 makes the title fill what the two buttons leave, which pushes them
        // to the right end.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        iv1 = new ImageView(context);
        // Hidden until setIv1Visibility(true) is called.
        iv1.setVisibility(GONE);
        addView(iv1);
        post = new TextView(context);
        post.setTextColor(0xffffffff);
        post.setVisibility(GONE);
        addView(post);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setPost(String text) {
        post.setText(text);
    }

    public void setPostVisibility(boolean visible) {
        // GONE, so a hidden button gives its space back to the title.
        post.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setPostClickListner(View.OnClickListener listener) {
        post.setOnClickListener(listener);
    }

    public void setIv1Visibility(boolean visible) {
        iv1.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setIv1Resurce(int resId) {
        iv1.setImageResource(resId);
    }

    public void setIv1ClickListner(View.OnClickListener listener) {
        iv1.setOnClickListener(listener);
    }
}
