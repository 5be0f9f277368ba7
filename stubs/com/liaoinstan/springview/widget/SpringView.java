// Stand-in for the springview library (com.liaoinstan.springview), which is not served: the
// members the screens call. It holds one scrolling view; a pull down when that view is at its top
// shows the header and asks the listener to refresh, a pull up at its bottom shows the footer and
// asks it to load more, and onFinishFreshAndLoad hides both again.
package com.liaoinstan.springview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class SpringView extends LinearLayout {

    /** FOLLOW: the header and footer move with the list (the only way shown here). */
    public enum Type { FOLLOW }

    public interface OnFreshListener {
        void onRefresh();

        void onLoadmore();
    }

    private Type type = Type.FOLLOW;
    private OnFreshListener listener;
    private View content;
    private View header;
    private View footer;
    private float downY;

    public SpringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildAt(0);
        if (content != null) {
            content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setListener(OnFreshListener listener) {
        this.listener = listener;
    }

    public void setHeader(View header) {
        if (this.header != null) {
            removeView(this.header);
        }
        this.header = header;
        header.setVisibility(GONE);
        addView(header, 0);
    }

    public void setFooter(View footer) {
        if (this.footer != null) {
            removeView(this.footer);
        }
        this.footer = footer;
        footer.setVisibility(GONE);
        addView(footer);
    }

    public void onFinishFreshAndLoad() {
        if (header != null) {
            header.setVisibility(GONE);
        }
        if (footer != null) {
            footer.setVisibility(GONE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && content != null && listener != null) {
            float pulled = event.getY() - downY;
            float enough = 48 * getResources().getDisplayMetrics().density;
            if (pulled > enough && !content.canScrollVertically(-1)) {
                if (header != null) {
                    header.setVisibility(VISIBLE);
                }
                listener.onRefresh();
            } else if (pulled < -enough && !content.canScrollVertically(1)) {
                if (footer != null) {
                    footer.setVisibility(VISIBLE);
                }
                listener.onLoadmore();
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
