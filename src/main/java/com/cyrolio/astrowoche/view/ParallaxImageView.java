/*
 * Draws a bitmap scaled slightly larger than the view and shifts it by up to moveRange pixels on
 * each axis as the device tilts. Measuring with a bitmap sets the size and moveRange, scales the
 * bitmap and joins the view to a helper shared by every view with the same moveRange. One sensor
 * helper smooths gravity readings, turns them into two angles and passes them to each move-range
 * helper. That helper converts the angles into pixel offsets, eases them in steps of about one dp
 * and invalidates its views. Attaching to and detaching from the window start and stop these
 * updates.
 */
package com.cyrolio.astrowoche.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.cyrolio.android.util.DimensionUtils;
import com.cyrolio.android.util.StyleUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParallaxImageView extends View {

    /**
     * Shared by getLargerWidth and getDimsFromImage, so a size derived from the image matches the
     * margin the image later gains.
     */
    private static final float IMAGE_GROWTH = 1.075f;
    /**
     * A gravity component must change by more than this, in m/s², before new offsets are computed;
     * smaller jitter is ignored.
     */
    private static final float MIN_GRAVITY_DIFF = 0.05f;
    private static final String TAG = ParallaxImageView.class.getName();

    /**
     * Read by applyGravity; if false, sensor readings would produce no offsets.
     */
    private static final boolean SCROLLING_ENABLED = true;

    private Context context;

    private Bitmap bitmap;
    private XyDrawListener xyDrawListener;
    private Paint paint;

    /**
     * Size of the view as last measured; the bitmap is scaled and offsets are bounded from it.
     */
    private int width = 0;
    private int height = 0;

    /**
     * Size at the last initialization. init rebuilds only when the measured size differs, and
     * setBitmap clears lastWidth to force a rebuild.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;

    /**
     * Extra pixels the scaled bitmap has over the view on each axis. It is also the key under
     * which the view joins a shared helper.
     */
    private int moveRange = 0;
    /**
     * Draw offset from -moveRange to 0, supplied by a helper; Integer.MIN_VALUE means no offset
     * has arrived yet, and onDraw draws nothing until one does.
     */
    private int nextXValue = Integer.MIN_VALUE;
    private int nextYValue = Integer.MIN_VALUE;

    public ParallaxImageView(Context context) {
        super(context);
        this.context = context;
    }

    public ParallaxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Does nothing until a measure with a bitmap has set moveRange.
     */
    public void onResume() {
        Log.v(TAG, "resume: " + System.identityHashCode(this));
        if (moveRange > 0) {
            ParallaxImageHelperForMoveRange.onAttach(context, this, moveRange);
        }
    }

    public void onPause() {
        Log.v(TAG, "pause: " + System.identityHashCode(this));
        // Removes this view from every helper, whatever moveRange is, which stops the gravity
        // sensor once no helper is left.
        ParallaxImageHelperForMoveRange.onDetach(context, this, moveRange);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Clearing lastWidth makes the next measure rescale the bitmap and rejoin a helper even if
        // the size has not changed.
        lastWidth = 0;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // View computes the size from the specs first; a zero side is then filled in from the
        // bitmap's proportions.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        width = getMeasuredWidth();
        height = getMeasuredHeight();

        if (bitmap != null) {
            if (width == 0 || height == 0) {
                int[] dims = getDimsFromImage(width, height);
                width = dims[0];
                height = dims[1];
                setMeasuredDimension(width, height);
            }
            final int largerWidth = getLargerWidth(width);
            moveRange = largerWidth - width;
            Log.v(TAG, String.format("measured dims: %d / %d (%d / %d), move-range: %d",
                    width, height, widthMeasureSpec, heightMeasureSpec, moveRange));
            setMeasuredDimension(width, height);
            // Rebuilds only if the size changed since the last initialization.
            init();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap is drawn at a zero or negative offset, so the view shows a window into the
        // larger image.
        if (bitmap != null && nextXValue != Integer.MIN_VALUE) {
            Log.v(TAG, String.format("draw image: %d / %d, dims: %d -> %d / %d -> %d",
                    nextXValue, nextYValue, width, height, width+moveRange, height+moveRange));
            canvas.drawBitmap(bitmap, nextXValue, nextYValue, paint);
            if (xyDrawListener != null) {
                // Reports the drawn offset back to the helper, which eases its next step from this
                // position.
                xyDrawListener.draw(nextXValue, nextYValue);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Window attach and detach drive the sensor subscription even if the host never calls
        // onResume or onPause.
        onResume();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onPause();
    }

    /**
     * Hook run after the bitmap is scaled and the view has joined a helper, with the measured size
     * known; subclasses prepare their drawing here.
     */
    protected void onInit() {

    }

    /**
     * For example, a view 1000 px wide gives 1075, so moveRange is 75.
     */
    protected int getLargerWidth(int width) {
        return (int) (width * IMAGE_GROWTH);
    }

    void setXyDrawListener(XyDrawListener xyDrawListener) {
        this.xyDrawListener = xyDrawListener;
    }

    void setNextXAndYValue(int nextXValue, int nextYValue) {
        this.nextXValue = nextXValue;
        this.nextYValue = nextYValue;
    }

    /**
     * Scales the bitmap to the view width plus moveRange. If it is then taller than the view
     * height plus moveRange, it is cropped around its vertical centre; e.g. a 1000×400 view with
     * moveRange 75 needs 1075×475, and a scaled height of 800 is cropped from row (800 - 475) / 2
     * = 162.
     */
    private Bitmap getLargerBitmap() {
        final int largerWidth = width + moveRange;
        final int largerHeight = height + moveRange;
        Bitmap bitmap = StyleUtils.getResizedBitmap(this.bitmap, largerWidth, 0);
        int bitmapHeight = bitmap.getHeight();
        if (largerHeight < bitmapHeight) {
            bitmap = Bitmap.createBitmap(bitmap, 0, (bitmapHeight-largerHeight)/2, largerWidth, largerHeight);
        }

        return bitmap;
    }

    /**
     * Finds the visible part by removing the margin the bitmap will gain, taking the same amount
     * from both sides: a 1000×600 bitmap has visible width (int)(1000 / 1.075) = 930, margin 70
     * and visible height 530. Both sides zero gives 930×530; only the width zero with height 400
     * gives width (int)(400 × 930 / 530) = 701.
     */
    private int[] getDimsFromImage(int width, int height) {
        final int bitmapWidth;
        final int bitmapHeight;

        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        final int visibleBitmapWidth = (int) (bitmapWidth / IMAGE_GROWTH);
        final int margin = bitmapWidth - visibleBitmapWidth;
        final int visibleBitmapHeight = bitmapHeight - margin;

        float ratio = (float) visibleBitmapWidth / visibleBitmapHeight;

        int[] dims = new int[2];
        if (width == 0 && height == 0) {
            dims[0] = visibleBitmapWidth;
            dims[1] = visibleBitmapHeight;
            return dims;
        }

        dims[0] = width;
        dims[1] = height;

        if (width == 0) {
            dims[0] = (int) (height * ratio);
        }

        if (height == 0) {
            dims[1] = (int)(width / ratio);
        }

        return dims;
    }

    private void initWhenBitmapAvailable() {
        // Replaces the stored bitmap with the enlarged copy, which later draws use.
        bitmap = getLargerBitmap();
        // An earlier initialization already joined a helper, possibly under another moveRange, so
        // the view leaves it first.
        if (lastWidth > 0) {
            ParallaxImageHelperForMoveRange.onDetach(context, this, moveRange);
        }

        ParallaxImageHelperForMoveRange.applyHelperForView(context, this, moveRange);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Runs after the scaled bitmap and the measured size are in place, which subclasses rely
        // on to position their drawing.
        onInit();

        lastWidth = width;
        lastHeight = height;

        invalidate();
    }

    private void init() {
        if (bitmap != null && (width != lastWidth || height != lastHeight)) {
            initWhenBitmapAvailable();
            // Runs applyHelperForView again and clears the helper's last drawn x.
            onResume();
        }
    }

    /**
     * Lets a helper learn which offset a view actually drew.
     */
    interface XyDrawListener {
        void draw(int x, int y);
    }

    private interface ParallaxScrollingChangedListener {
        void onScrollingChanged(double xValue, double yValue);
    }

    /**
     * Single owner of the gravity sensor, shared by all views: it filters readings, maps them to
     * two angles and notifies the registered move-range helpers.
     */
    private static class CommonParallaxImageHelper {

        /**
         * Counts created helpers; the number is used only in log output.
         */
        private static int instanceCount = 0;
        private static CommonParallaxImageHelper instance;
        private int currentInstanceCount = 0;

        private Context context;
        private SensorManager sensorManager;
        private Set<ParallaxScrollingChangedListener> listeners;
        private SensorEventListener sensorListener;
        /**
         * Gravity of the last reading that produced a notification; negative infinity makes the
         * next reading pass the MIN_GRAVITY_DIFF check.
         */
        private float lastGravityX = Float.NEGATIVE_INFINITY;
        private float lastGravityY = Float.NEGATIVE_INFINITY;
        /**
         * Tracks whether sensorListener is registered with the SensorManager, so repeated calls
         * don't register or unregister it twice.
         */
        private boolean listenerRegistered = false;

        private CommonParallaxImageHelper() {
            currentInstanceCount = instanceCount++;
        }

        /**
         * Creates the singleton with the application context on first use. Passing a listener
         * registers it and resets lastGravityX, so the next reading notifies every listener even
         * if the device has not moved. On first creation init has already registered the listener,
         * and the set absorbs the second add.
         */
        static CommonParallaxImageHelper getInstance(Context context, ParallaxScrollingChangedListener listener) {
            if (instance == null) {
                instance = new CommonParallaxImageHelper();
                instance.context = context.getApplicationContext();
                instance.init(listener);
            }
            if (listener != null) {
                instance.registerListener(listener);
                instance.lastGravityX = Float.NEGATIVE_INFINITY;
            }

            return instance;
        }

        static CommonParallaxImageHelper getInstance(Context context) {
            return getInstance(context, null);
        }

        void registerListener(ParallaxScrollingChangedListener listener) {
            if (listeners == null) {
                listeners = new HashSet<>();
            }
            listeners.add(listener);
            Log.v(TAG, String.format("CommonParallaxImageHelper: add listener, having %d listeners", listeners.size()));

            // The sensor starts with the first listener; later listeners share it.
            if (!listenerRegistered && sensorManager != null && sensorListener != null) {
                Sensor gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
                sensorManager.registerListener(sensorListener, gravitySensor, SensorManager.SENSOR_DELAY_FASTEST);
                listenerRegistered = true;
            }
        }

        void unregisterListener(ParallaxScrollingChangedListener listener) {
            if (listeners != null) {
                listeners.remove(listener);
            }
            Log.v(TAG, String.format("CommonParallaxImageHelper: remove listener, having %d listeners", listeners.size()));

            // The sensor stops once no listener remains.
            if (listenerRegistered && (listeners == null || listeners.isEmpty()) && sensorManager != null && sensorListener != null) {
                sensorManager.unregisterListener(sensorListener);
                listenerRegistered = false;
            }
        }

        /**
         * Maps gravity to two angles: x runs from 0 at +4.9 to π at -4.9 (half of standard gravity
         * each way), and y runs from 0 at -1.96 to π at 9.81. Readings beyond these ends fall
         * outside 0..π and are clamped by the receiver. For example, a device lying flat (0, 0)
         * gives x = π/2 and y = π/6.
         */
        private void applyGravity(float[] gravity) {
            if (SCROLLING_ENABLED) {
                if (Math.abs(gravity[0] - lastGravityX) > MIN_GRAVITY_DIFF
                        || Math.abs(gravity[1] - lastGravityY) > MIN_GRAVITY_DIFF) {
                    Log.v(TAG, String.format("0 CommonParallaxImageHelper: applyGravity, instance: %d", currentInstanceCount));
                    Log.v(TAG, String.format("1 gravity: %f / %f / %f", gravity[0], gravity[1], gravity[2]));
                    final int orientation = context.getResources().getConfiguration().orientation;
                    lastGravityX = gravity[0];
                    lastGravityY = gravity[1];
                    // gravity is pointing down with 9.8
                    final float maxGravityX = SensorManager.STANDARD_GRAVITY / 2;
                    final float minGravityX = -maxGravityX;
                    final float minGravityY = -SensorManager.STANDARD_GRAVITY;
                    final float maxGravityY = SensorManager.STANDARD_GRAVITY / 5;
                    final float gravityRangeX = -minGravityX + maxGravityX;
                    final float gravityRangeY = -minGravityY + maxGravityY;
                    double xValue = ((-gravity[0] + maxGravityX) / gravityRangeX) * Math.PI;
                    double yValue = ((gravity[1] + maxGravityY) / gravityRangeY) * Math.PI;
                    Log.v(TAG, String.format("2 rgv: %f / %f (%f / %f, max: %f / %f)",
                            xValue, yValue, gravity[0], gravity[1], maxGravityX, maxGravityY));

                    // In landscape the device's x and y axes lie along the screen's other
                    // directions, so the two values are swapped.
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        double tempValue = xValue;
                        xValue = yValue;
                        yValue = tempValue;
                    }

                    if (listeners != null) {
                        for (ParallaxScrollingChangedListener changeListener : listeners) {
                            changeListener.onScrollingChanged(xValue, yValue);
                        }
                    }
                }
            }
        }

        /**
         * Creates the SensorManager and the filtering listener before registering, because
         * registerListener only starts the sensor once both exist.
         */
        private void init(ParallaxScrollingChangedListener listener) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorListener = new SensorEventListener() {
                /**
                 * The smoothed gravity, which each reading moves a fifth of the way.
                 */
                private final float[] gravity = new float[3];

                @Override
                public void onSensorChanged(SensorEvent event) {
                    final float alpha = 0.8f;
                    gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
                    gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
                    gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];
                    applyGravity(gravity);
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };
            if (listener != null) {
                registerListener(listener);
            }
            // A zero reading is applied at once, so registered helpers get starting offsets (x =
            // π/2, y = π/6) before the sensor reports.
            applyGravity(new float[]{0,0,0});
        }
    }

    /**
     * There is one helper per moveRange, shared by all views with that moveRange. It turns the two
     * angles into pixel offsets, limits how far they move per update and pushes them to its views.
     */
    private static class ParallaxImageHelperForMoveRange {

        private static SparseArray<ParallaxImageHelperForMoveRange> helperInstances;
        /**
         * Largest offset change per update, set on first use to 1 dp in pixels, truncated.
         */
        private static int maxChangePerDraw = -1;
        private static int instanceCount = 0;
        private int currentInstanceCount = 0;
        /**
         * Identity hashes of the views passed to onDetach.
         */
        private static Set<Integer> detachedViews = new HashSet<>();

        private Context context;
        private List<ParallaxImageView> views;
        private int moveRange;
        /**
         * Offset last pushed to the views.
         */
        private int nextXValue = Integer.MIN_VALUE;
        private int nextYValue = Integer.MIN_VALUE;
        /**
         * Offset last reported as drawn by a view; Integer.MIN_VALUE makes the next update jump
         * straight to its target instead of easing toward it.
         */
        private int lastXValue = Integer.MIN_VALUE;
        private int lastYValue = Integer.MIN_VALUE;
        private ParallaxScrollingChangedListener listener;

        private ParallaxImageHelperForMoveRange(Context context, ParallaxImageView view, int moveRange) {
            this.context = context;
            views = new ArrayList<>();
            views.add(view);
            this.moveRange = moveRange;
            currentInstanceCount = instanceCount++;
        }

        /**
         * Joins the helper registered for moveRange, or creates one and subscribes it to the
         * gravity helper if none exists; a zero moveRange joins nothing. An existing helper hands
         * the view its current offset at once.
         */
        static void applyHelperForView(Context context, ParallaxImageView view, int moveRange) {
            if (moveRange > 0) {
                if (helperInstances != null && helperInstances.indexOfKey(moveRange) >= 0) {
                    final ParallaxImageHelperForMoveRange helper = helperInstances.get(moveRange);
                    // A view that is measured and then resumed comes here twice, but is listed once.
                    if (!helper.views.contains(view)) {
                        helper.views.add(view);
                    }
                    forceRedraw(moveRange);
                    view.setNextXAndYValue(helper.nextXValue, helper.nextYValue);
                    view.invalidate();
                    // Each view's draw listener feeds into this helper's last drawn position.
                    helper.setXyDrawListener(view);
                } else {
                    final ParallaxImageHelperForMoveRange helper = new ParallaxImageHelperForMoveRange(context, view, moveRange);
                    ParallaxScrollingChangedListener listener = new ParallaxScrollingChangedListener() {
                        @Override
                        public void onScrollingChanged(double xValue, double yValue) {
                            helper.applyNewParallaxValues(xValue, yValue);
                        }
                    };
                    // Registering may create the gravity helper, whose first zero reading reaches
                    // this helper at once because its view is already in the list.
                    CommonParallaxImageHelper.getInstance(context, listener);
                    helper.listener = listener;

                    if (helperInstances == null) {
                        helperInstances = new SparseArray<>();
                    }
                    helperInstances.put(moveRange, helper);
                    helper.setXyDrawListener(view);
                }
            }
        }

        static void onAttach(Context context, ParallaxImageView view, int moveRange) {

            applyHelperForView(context, view, moveRange);
            forceRedraw(moveRange);
        }

        /**
         * Replaces the view's draw listener, so the offsets it draws become this helper's starting
         * point for easing.
         */
        private void setXyDrawListener(ParallaxImageView view) {
            view.setXyDrawListener(new XyDrawListener() {
                @Override
                public void draw(int x, int y) {
                    lastXValue = x;
                    lastYValue = y;
                }
            });
        }

        static void onDetach(Context context, ParallaxImageView view, int moveRange) {

            // Removes the view from every helper. A helper is dropped once empty, and the sensor
            // stops when no listeners remain.
            detachedViews.add(System.identityHashCode(view));

            if (helperInstances != null) {
                CommonParallaxImageHelper parallaxImageHelper = CommonParallaxImageHelper.getInstance(context);

                // Walks backwards so that removeAt does not shift entries not yet visited.
                for(int i = helperInstances.size() - 1; i >= 0; i--) {
                    try {
                        ParallaxImageHelperForMoveRange helper = helperInstances.valueAt(i);
                        if (helper != null && helper.views != null) {
                            helper.views.remove(view);
                            if (helper.views.isEmpty()) {
                                // Unregistering the last listener stops the sensor.
                                parallaxImageHelper.unregisterListener(helper.listener);
                                helperInstances.removeAt(i);
                            }
                        }
                    } catch (ClassCastException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }

        /**
         * Clearing lastXValue puts it outside -moveRange..0, so the next update sets x straight to
         * its target. A helper must already exist for moveRange.
         */
        private static void forceRedraw(int moveRange) {
            helperInstances.get(moveRange).lastXValue = Integer.MIN_VALUE;
        }

        /**
         * Clamps a step to ±maxChangePerDraw; e.g. with a limit of 3, 10 becomes 3, -10 becomes -3
         * and 2 stays 2.
         */
        private int getFlattenDiff(int diff) {
            if (Math.abs(diff) > maxChangePerDraw) {
                if (diff > 0) {
                    diff = maxChangePerDraw;
                } else {
                    diff = -maxChangePerDraw;
                }
            }
            return diff;
        }

        /**
         * Maps each angle to an offset: 0 or below gives 0, π or above gives -moveRange, and
         * angles between give (cos a - 1) / 2 × moveRange. For example, π/2 with moveRange 75
         * gives -37.5, which rounds to -37.
         */
        private void applyNewParallaxValues(double xValue, double yValue) {
            Log.v(TAG, String.format(
                    "3 ParallaxImageHelperForMoveRange: applyNewParallaxValues, instance: %d, move-range: %d (x / y: %f / %f)",
                    currentInstanceCount, moveRange, xValue, yValue));
            if (views == null || views.isEmpty()) {
                return;
            }

            if (detachedViews.contains(views.get(0))) {
                throw new RuntimeException("detached: " + System.identityHashCode(views.get(0)));
            }

            // Needs a context, so it is computed on the first update.
            if (maxChangePerDraw == -1) {
                maxChangePerDraw = (int) DimensionUtils.getDpInPx(context, 1);
            }

            final double xValueRelativeToMoveRange;
            final double yValueRelativeToMoveRange;

            if (xValue <= 0) {
                xValueRelativeToMoveRange = 0;
            } else if (xValue >= Math.PI) {
                xValueRelativeToMoveRange = -moveRange;
            } else {
                xValueRelativeToMoveRange = ((Math.cos(xValue)-1)/2) * moveRange;
            }
            if (yValue <= 0) {
                yValueRelativeToMoveRange = 0;
            } else if (yValue >= Math.PI) {
                yValueRelativeToMoveRange = -moveRange;
            } else {
                yValueRelativeToMoveRange = ((Math.cos(yValue)-1)/2) * moveRange;
            }

            int currentNextXValue = (int) Math.round(xValueRelativeToMoveRange);
            int currentNextYValue = (int) Math.round(yValueRelativeToMoveRange);

            // From a last position within range, the offset moves at most maxChangePerDraw per
            // update toward the target; e.g. last -10, target -37 and a 3 px limit give -13. From
            // Integer.MIN_VALUE it jumps straight to the target.
            if (currentNextXValue != lastXValue || currentNextYValue != lastYValue) {
                if (currentNextXValue != lastXValue) {
                    if (lastXValue >= -moveRange && lastXValue <= 0) {
                        int diffX = getFlattenDiff(currentNextXValue - lastXValue);
                        nextXValue = lastXValue + diffX;
                    } else {
                        nextXValue = currentNextXValue;
                    }
                }

                if (currentNextYValue != lastYValue) {
                    if (lastYValue >= -moveRange && lastYValue <= 0) {
                        int diffY = getFlattenDiff(currentNextYValue - lastYValue);
                        nextYValue = lastYValue + diffY;
                    } else {
                        nextYValue = currentNextYValue;
                    }
                }
                Log.v(TAG, String.format("4 calculated values: %d / %d -> %d / %d (move-range: %d, x- / y-value: %f / %f), having %d views",
                        currentNextXValue, currentNextYValue, nextXValue, nextYValue,
                        moveRange, xValueRelativeToMoveRange, yValueRelativeToMoveRange, views.size()));
                // All views sharing this moveRange get the same offset and redraw.
                for(ParallaxImageView view : views) {
                    view.setNextXAndYValue(nextXValue, nextYValue);
                    view.invalidate();
                }
            }
        }
    }
}
