/*
 * Supplies the default floating button: a round 200 px icon drawn from the app's icon, added as an
 * overlay window at the top-right and kept hidden until Show. CreateFloatingView builds and adds
 * the window once and returns the same view afterwards; Show and Hide only toggle visibility, and
 * DestroyFloatingView removes the window so the next create starts over. Touches on the root view
 * go to CustomTouchHandler, which drags the window through the shared layout params, snaps it to a
 * side edge on release, and treats a short tap without travel as a request to open the Unity
 * activity and notify FloatingManager. Screen size and touch slop are read during creation, so the
 * handler relies on CreateFloatingView having run.
 */
package ai.nreal.activitylife;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * platform provided a default style floating view implenentation, developer can override it be proxy
 */
public class NRDefaultFloatingViewProxy implements IFloatingViewProxy {
    private static final String TAG = NRDefaultFloatingViewProxy.class.getSimpleName();

    /**
     * Used as the window's width and height and as both sides of the generated icon bitmap.
     */
    private static final int VIEW_SIZE = 200;    /* drawing size */
    /**
     * Applied only by the snap after a drag ends; the clamp while dragging puts the window flush
     * at 0 or screenWidth minus width.
     */
    private static final int SIDE_MARGIN = 0; /* 屏幕边缘间隙，0为无间隙 */

    private Context mContext;
    private WindowManager mWindowManager;
    private FloatingRootView mFloatingView;
    private ImageView mViewMain;
    private WindowManager.LayoutParams mLayoutParams;

    /**
     * screenWidth, screenHeight and touchSlop stay zero until CreateFloatingView reads them from
     * the default display.
     */
    private int screenWidth;
    private int screenHeight;
    private int touchSlop;

    /**
     * One handler for the proxy's lifetime, so its drag fields survive a destroy and re-create of
     * the view.
     */
    private final CustomTouchHandler mTouchListener = new CustomTouchHandler();

    public NRDefaultFloatingViewProxy(Context context) {
        mContext = context;
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        init();
    }

    private void init() {
    }

    @Override
    public View CreateFloatingView() {
        // A second call returns the same view instead of adding a second window.
        if(mFloatingView != null) {
            return mFloatingView;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Minimum finger travel in pixels before a touch is treated as a drag rather than a tap.
        touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();

        // Inflated with no parent because the WindowManager, not a view hierarchy, hosts it; the
        // layout's root must be a FloatingRootView for the cast.
        mFloatingView = (FloatingRootView) LayoutInflater.from(mContext).inflate(R.layout.view_control, null);
        mViewMain = mFloatingView.findViewById(R.id.iv_main);
        mViewMain.setImageBitmap(generateIconImage(mContext));
        mFloatingView.setTouchHandler(mTouchListener);

        // TYPE_APPLICATION_OVERLAY lets the window float above other apps, and FLAG_NOT_FOCUSABLE
        // leaves key input with the windows beneath it.
        mLayoutParams = new WindowManager.LayoutParams(
                VIEW_SIZE,
                VIEW_SIZE,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                PixelFormat.TRANSLUCENT  // 支持透明
        );
        // With START|TOP gravity, x and y are offsets from the left and top edges; on a 1080 px
        // wide screen x becomes 1080 - 200 - 0 = 880.
        mLayoutParams.gravity = Gravity.START | Gravity.TOP;
        mLayoutParams.x = screenWidth - VIEW_SIZE - SIDE_MARGIN;
        mLayoutParams.y = 0;
        mWindowManager.addView(mFloatingView, mLayoutParams);
        // Added while GONE so nothing appears until FloatingManager calls Show.
        mFloatingView.setVisibility(View.GONE);
        return mFloatingView;
    }

    @Override
    public void Show() {
        Log.i(TAG, "show");
        // Show before CreateFloatingView has nothing to reveal and returns quietly.
        if (mWindowManager == null || mFloatingView == null) {
            return;
        }

        mFloatingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void Hide() {
        Log.i(TAG, "dismiss");
        if (mWindowManager == null || mFloatingView == null) return;
        mFloatingView.setVisibility(View.GONE);
    }

    @Override
    public void DestroyFloatingView() {
        if (mFloatingView != null) {
            // Removing the window and nulling the field lets the next CreateFloatingView rebuild
            // it from scratch.
            mWindowManager.removeView(mFloatingView);
            mFloatingView = null;
        }
    }

    /**
     * 生成悬浮窗图标（应用图标圆角处理）
     */
    private Bitmap generateIconImage(Context context) {
        // Draws the app icon into a 200 x 200 bitmap, then paints that bitmap through a shader
        // into a round rectangle whose radius is half the size, so the result is a circle with
        // transparent corners.
        PackageManager manager = context.getPackageManager();
        Bitmap bitmap = Bitmap.createBitmap(VIEW_SIZE, VIEW_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();

        try {
            Drawable icon = manager.getApplicationIcon(context.getPackageName());
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        } catch (PackageManager.NameNotFoundException ignore) {
            // When the package's icon cannot be found, a bundled drawable is scaled to fill the
            // same square instead.
            Bitmap other = BitmapFactory.decodeResource(context.getResources(), R.drawable.nebula_round);
            canvas.drawBitmap(other, new Rect(0, 0, other.getWidth(), other.getHeight()), new Rect(0, 0, VIEW_SIZE, VIEW_SIZE), paint);
        }
        // CLAMP never takes effect because the painted shape covers exactly the bitmap's own
        // bounds.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        RectF rectF = new RectF(0, 0, VIEW_SIZE, VIEW_SIZE);
        Bitmap output = Bitmap.createBitmap(VIEW_SIZE, VIEW_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvasCircle = new Canvas(output);
        // A radius of 100 on a 200 px square makes the rounded rectangle a full circle.
        canvasCircle.drawRoundRect(rectF, VIEW_SIZE / 2f, VIEW_SIZE / 2f, paint);
        return output;
    }

    /**
     * Inner class so it reads and moves the proxy's mLayoutParams and window directly.
     */
    class CustomTouchHandler implements FloatingRootView.TouchHandler {
        /**
         * Becomes true once travel since ACTION_DOWN exceeds touchSlop and stays true until the
         * next ACTION_DOWN.
         */
        private boolean isMoving = false;
        private static final int ATTACH_STATE_NONE = 0;    // 不吸附
        private static final int ATTACH_STATE_LEFT = 1;    // 吸附左侧
        private static final int ATTACH_STATE_RIGHT = 2;   // 吸附右侧
        /**
         * Which side edge the window was pushed past during the current drag; updateUI reads it to
         * clamp and snap.
         */
        private int attachState = ATTACH_STATE_NONE;

        // 触摸事件的记录
        private int initialX;
        /**
         * initialX and initialY hold the window origin at ACTION_DOWN, so each move is applied
         * relative to the start instead of accumulating.
         */
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;
        /**
         * Time of ACTION_DOWN, compared on ACTION_UP to tell a quick tap.
         */
        private long lastTouchTime = 0;

        @Override
        public boolean handleTouch(MotionEvent event) {
            // getAction() is not masked, so multi-touch pointer actions match no case and end up
            // unconsumed.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 记录初始位置
                    initialX = mLayoutParams.x;
                    initialY = mLayoutParams.y;
                    // Raw screen coordinates are used because the window moves under the finger,
                    // which would shift view-local coordinates.
                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    lastTouchTime = System.currentTimeMillis();
                    isMoving = false;
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // 计算移动距离
                    int dx = (int) (event.getRawX() - initialTouchX);
                    int dy = (int) (event.getRawY() - initialTouchY);

                    // 如果移动超过阈值，则认为是拖动操作
                    double distance = Math.sqrt(dx * dx + dy * dy);
                    if (!isMoving && distance > touchSlop) {
                        isMoving = true;
                    }

                    if (isMoving) {
                        // 更新位置
                        mLayoutParams.x = initialX + dx;
                        mLayoutParams.y = initialY + dy;

                        // 检查是否超出边缘，如果是则吸附
                        if (mLayoutParams.x < 0) {
                            attachState = ATTACH_STATE_LEFT;
                            updateUI(false);
                        } else if (mLayoutParams.x + VIEW_SIZE > screenWidth) {
                            attachState = ATTACH_STATE_RIGHT;
                            updateUI(false);
                        } else {
                            // 移动过程中不吸附边缘
                            if (attachState != ATTACH_STATE_NONE) {
                                attachState = ATTACH_STATE_NONE;
                                updateUI(false);
                            }
                        }

                        // 更新窗口布局
                        mWindowManager.updateViewLayout(mFloatingView, mLayoutParams);
                    }
                    // Every move is consumed, so child views never receive drag events.
                    return true;

                case MotionEvent.ACTION_UP:
                    // 检查是否为点击事件
                    if (!isMoving) {
                        // 检查是否为快速点击
                        if (System.currentTimeMillis() - lastTouchTime < 300) {
                            // 快速点击，切换全屏模式
                            fullscreen();
                        }
                    } else {
                        // After a drag, the window is snapped to a side edge before the final
                        // layout update.
                        updateUI(true);
                        //确保位置更新
                        mWindowManager.updateViewLayout(mFloatingView, mLayoutParams);
                    }
                    return true;
            }
            // Any action that is not down, move or up, such as cancel, is reported as unhandled.
            return false;
        }

        private void fullscreen() {
            Log.i(TAG, "fullscreen");
            // Opens the Unity activity with an empty Intent, then tells FloatingManager so its
            // callback receives onFloatingViewClicked.
            NRXRApp.getInstance().startUnityActivity(new Intent());
            // activitylife notify click
            FloatingManager.getInstance().onClickFloatingView();
        }

        /**
         * First clamps to the edge being pushed against. When isfixed is true, it also snaps an
         * unattached window to the side nearer its centre. On a 1080 px screen, x = 400 (centre
         * 500 < 540) becomes 0 and x = 500 (centre 600) becomes 880.
         */
        public void updateUI(boolean isfixed) {
            // 根据吸附状态调整最终位置并重绘
            switch (attachState) {
                case ATTACH_STATE_LEFT:
                    mLayoutParams.x = 0;  // 左侧
                    break;
                case ATTACH_STATE_RIGHT:
                    // mLayoutParams.width was built from VIEW_SIZE, so this equals the right-edge
                    // position used by the snap below.
                    mLayoutParams.x = screenWidth - mLayoutParams.width;
                    break;
            }

            // 刷新布局
            mWindowManager.updateViewLayout(mFloatingView, mLayoutParams);

            // 拖拽结束后做相同的调整
            if(isfixed) {
                // Runs only on release: attached states are set again with SIDE_MARGIN, and an
                // unattached window is sent to the nearer side.
                switch (attachState) {
                    case ATTACH_STATE_LEFT:
                        mLayoutParams.x = SIDE_MARGIN;  // 左侧
                        break;
                    case ATTACH_STATE_RIGHT:
                        mLayoutParams.x = screenWidth - VIEW_SIZE;  // 右侧
                        break;
                    default:
                        // 如果没有吸附，判断悬浮窗现在靠近左侧还是右侧
                        if (mLayoutParams.x + VIEW_SIZE / 2 < screenWidth / 2) {
                            // 当前悬浮窗靠近左侧，吸附到左侧
                            mLayoutParams.x = SIDE_MARGIN;
                        } else {
                            // 当前悬浮窗靠近右侧，吸附到右侧
                            mLayoutParams.x = screenWidth - VIEW_SIZE - SIDE_MARGIN;
                        }
                        break;
                }

                // 更新窗口布局
                mWindowManager.updateViewLayout(mFloatingView, mLayoutParams);
            }

            // Asks the root view to lay out again after its window moved.
            mFloatingView.requestLayout();
        }
    }
}
