package ai.nreal.activitylife;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Root view of the floating window.
 * If a TouchHandler is set, all touch events are passed to it instead of the child views.
 */
public class FloatingRootView extends FrameLayout {

    /**
     * Lets a caller take over all touches that reach this root view.
     */
    public interface TouchHandler {
        boolean handleTouch(MotionEvent event);
    }

    private TouchHandler mTouchHandler;

    public FloatingRootView(Context context) {
        super(context);
    }

    public FloatingRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null restores normal dispatch to the child views.
     */
    public void setTouchHandler(TouchHandler handler) {
        mTouchHandler = handler;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mTouchHandler == null) {
            return super.dispatchTouchEvent(ev);
        } else {
            // While a handler is set, child views receive no touch events, and the handler's
            // return value becomes the dispatch result.
            return mTouchHandler.handleTouch(ev);
        }
    }
}
