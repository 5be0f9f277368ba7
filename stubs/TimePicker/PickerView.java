// Stand-in for the TimePicker view module, which is not served: a column of texts with the
// selected one large in the middle and its neighbours above and below. Dragging up or down moves
// the selection one row per row height; letting go on a new row reports it.
package TimePicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class PickerView extends View {

    public interface OnSelectListener {
        void onSelect(String text);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> data = new ArrayList<>();
    private int selected;
    private int dragStart;
    private float downY;
    private OnSelectListener listener;

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<String> data) {
        this.data = data;
        selected = 0;
        invalidate();
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void setSelected(int index) {
        selected = index;
        invalidate();
    }

    /** Five rows of 40dp, unless the parent sets the height. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int rows = Math.round(5 * 40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(rows, heightMeasureSpec));
    }

    private float rowHeight() {
        return getHeight() / 5f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                dragStart = selected;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (rowHeight() > 0 && !data.isEmpty()) {
                    int rows = Math.round((downY - event.getY()) / rowHeight());
                    selected = Math.max(0, Math.min(data.size() - 1, dragStart + rows));
                    invalidate();
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP && selected != dragStart && listener != null) {
                    listener.onSelect(data.get(selected));
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float row = rowHeight();
        for (int offset = -2; offset <= 2; offset++) {
            int index = selected + offset;
            if (index < 0 || index >= data.size()) {
                continue;
            }
            paint.setColor(offset == 0 ? Color.BLACK : Color.GRAY);
            paint.setTextSize(offset == 0 ? row * 0.6f : row * 0.4f);
            canvas.drawText(data.get(index), getWidth() / 2f, getHeight() / 2f + offset * row + paint.getTextSize() / 3, paint);
        }
    }
}
