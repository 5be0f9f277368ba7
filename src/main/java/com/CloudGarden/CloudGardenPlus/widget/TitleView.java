/*
 * Builds its four children in code, in the order back image, title, menu text and menu image. The
 * back image and both menu views start GONE and only appear once their setter supplies a drawable
 * or text. The title takes whatever width is left between them.
 */
package com.CloudGarden.CloudGardenPlus.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CloudGarden.CloudGardenPlus.R;

/**
 * The title bar of the add-device screens: a back button (it closes the screen unless given
 * another listener), the title, and a menu shown as text or as an image.
 */
public class TitleView extends LinearLayout {
    private final ImageView back;
    private final TextView title;
    private final TextView menuText;
    private final ImageView menuImage;

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(R.color.colorPrimary);
        back = new ImageView(context);
        // Hidden until setBackButton gives it an image, though the default click listener is
        // attached right away.
        back.setVisibility(GONE);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The default click only closes the screen when the view's context is an Activity;
                // with any other context it does nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
        addView(back);
        title = new TextView(context);
        title.setTextColor(0xffffffff);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 makes the title fill all space the other children leave, so its
        // centered text sits between the back and menu views.
        addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        menuText = new TextView(context);
        menuText.setTextColor(0xffffffff);
        menuText.setVisibility(GONE);
        addView(menuText);
        menuImage = new ImageView(context);
        menuImage.setVisibility(GONE);
        addView(menuImage);
    }

    public void setBackButton(int drawableId) {
        back.setImageResource(drawableId);
        back.setVisibility(VISIBLE);
    }

    /**
     * Replaces the default finish listener entirely, so the screen no longer closes on back unless
     * the new listener does it.
     */
    public void setBackClickListner(View.OnClickListener listener) {
        back.setOnClickListener(listener);
    }

    public void setTitleName(String text) {
        title.setText(text);
    }

    public void setMenuText(String text) {
        menuText.setText(text);
        menuText.setVisibility(VISIBLE);
    }

    public void setMenuImage(int drawableId) {
        menuImage.setImageResource(drawableId);
        menuImage.setVisibility(VISIBLE);
    }

    /**
     * Both menu views get the same listener, so whichever one a screen shows calls it. If both
     * setters were used, both are visible and both call it.
     */
    public void setMenuClickListner(View.OnClickListener listener) {
        menuText.setOnClickListener(listener);
        menuImage.setOnClickListener(listener);
    }
}
