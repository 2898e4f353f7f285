/*
 * Draws a half-circle progress arc over a wider dark background arc and animates it by redrawing
 * itself. While started, each onDraw adds 0.25 degrees to the sweep and calls invalidate, so
 * progress advances once per frame. As the sweep passes each angle in stepLevels, the listener
 * gets onStep with that index. At 180 the listener gets onStepOver, the view marks itself complete
 * and stops requesting redraws. start, complete and reset only set state and call postInvalidate.
 */
package com.bralaria.wifienhance.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.BlurMaskFilter.Blur;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.bralaria.utils.CommonUtil;
import com.bralaria.utils.DipPxUtil;
import com.bralaria.wifienhancecore.core.R;

public class ArcProgressBar extends View {

	/**
	 * onStep receives the index into stepLevels of each threshold passed; onStepOver fires when
	 * the sweep reaches 180.
	 */
	public interface OnStepOverListener {
		void onStepOver();

		void onStep(int stepIndex);
	}

	private int height;
	private RectF mOval;
	private Paint mArcProgressPaint, mArcBGPaint;
	private float mSweep, mStartAngle;
	/**
	 * Pixel sizes converted from 18 dp and 15 dp, fixed in the constructors because they depend on
	 * the context's density.
	 */
	private final int SPEED_STROKE_WIDTH, OVAL_PADDING;
	/**
	 * Ascending sweep angles in degrees that trigger onStep for indexes 0 to 6; a value of 180 or
	 * more would never fire, because steps are only checked while the sweep is below 180.
	 */
	private int[] stepLevels = { INIT_LEVEL_PROGRESS, WIFI_MODULE_CALIBRATE, SIGNAL_CALIBRATE,
			START_RADIO, START_OPTIMIZE, CHOOSE_BEST_CHANNEL, CHECK_NETWORK_CONN };
	private int step;
	private boolean isStarted, isComplete;
	/**
	 * Degrees added per frame, so a full 180-degree run takes 720 redraws.
	 */
	private static final float SWEEP_INC = 0.25f;
	private int width;

	public ArcProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		SPEED_STROKE_WIDTH = DipPxUtil.dip2px(getContext(), 18);
		OVAL_PADDING = DipPxUtil.dip2px(getContext(), 15);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.arcProgress);

		typedArray.recycle();
		init();
	}

	public ArcProgressBar(Context context) {
		super(context);
		SPEED_STROKE_WIDTH = DipPxUtil.dip2px(getContext(), 18);
		OVAL_PADDING = DipPxUtil.dip2px(getContext(), 15);
		init();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init() {
		mArcProgressPaint = new Paint();
		mArcProgressPaint.setAntiAlias(true);
		mArcProgressPaint.setStyle(Style.STROKE);
		mArcProgressPaint.setColor(Color.RED);
		mArcProgressPaint.setStrokeWidth(SPEED_STROKE_WIDTH);
		BlurMaskFilter mBlur = new BlurMaskFilter(8, Blur.INNER);
		mArcProgressPaint.setMaskFilter(mBlur);
		// onSizeChanged replaces this oval once the view has a size; getX and getY need API 11, so
		// older versions use getLeft and getTop.
		if (CommonUtil.isHoneycombOrHigher()) {
			mOval = new RectF(getX(), getY(), 0, 0);
		} else {
			mOval = new RectF(getLeft(), getTop(), 0, 0);
		}
		mStartAngle = 180;

		mArcBGPaint = new Paint();
		mArcBGPaint.setAntiAlias(true);
		mArcBGPaint.setStyle(Style.STROKE);
		mArcBGPaint.setColor(0xff171717);
		mArcBGPaint.setStrokeWidth(SPEED_STROKE_WIDTH
				+ DipPxUtil.dip2px(getContext(), 8));
		BlurMaskFilter mBGBlur = new BlurMaskFilter(8, Blur.INNER);
		mArcBGPaint.setMaskFilter(mBGBlur);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		// The inset applies to the left, top and right, while the bottom reaches h; only the upper
		// half from 180 degrees is drawn.
		mOval = new RectF(OVAL_PADDING, OVAL_PADDING, w
				- OVAL_PADDING , h);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int size = MeasureSpec.getSize(widthMeasureSpec);
		if (mode != MeasureSpec.UNSPECIFIED) {
			width = size;
			height = width;
		}
	}

	private static final int INIT_LEVEL_PROGRESS = 2;
	private static final int WIFI_MODULE_CALIBRATE = 35;
	private static final int SIGNAL_CALIBRATE = 60;
	private static final int START_RADIO = 85;
	private static final int START_OPTIMIZE = 110;
	private static final int CHOOSE_BEST_CHANNEL = 135;
	private static final int CHECK_NETWORK_CONN = 165;

	@Override
	protected void onDraw(Canvas canvas) {

		// Starts one degree earlier and ends one degree later than the progress arc, and uses a
		// stroke 8 dp wider, so it frames the progress arc on all sides.
		canvas.drawArc(mOval, 179, 182, false, mArcBGPaint);
		// Once complete, the arc is drawn full whatever the sweep holds.
		if (isComplete)
			mSweep = 180;
		canvas.drawArc(mOval, mStartAngle, mSweep, false, mArcProgressPaint);
		if (isStarted) {
			mSweep += SWEEP_INC;
			// The sweep reaches exactly 180 because 0.25 is exact in float; no invalidate is
			// posted here, so the animation stops.
			if (mSweep >= 180) {
				mSweep -= 180;
				if (mOnStepOverListener != null)
					mOnStepOverListener.onStepOver();
				isComplete = true;
			} else {
				// At most one step fires per frame, and the thresholds lie at least 25 degrees
				// apart, so none is skipped. After the first frame the sweep is 0.25; at 2.25,
				// after the ninth frame, onStep(0) fires.
				if (step < stepLevels.length && mSweep > stepLevels[step]) {
					if (mOnStepOverListener != null)
						mOnStepOverListener.onStep(step);
					step++;
				}
				invalidate();
			}
		}
	}

	private OnStepOverListener mOnStepOverListener;

	public void setOnStepOverListener(OnStepOverListener mOnStepOverListener) {
		this.mOnStepOverListener = mOnStepOverListener;
	}

	public boolean isStarted() {
		return isStarted;
	}

	public boolean isComplete() {
		return isComplete;
	}

	/**
	 * The next onDraw draws the full arc and pushes the sweep from 180 to 180.25, so onStepOver
	 * fires at once and no onStep is called.
	 */
	public void complete() {
		isComplete = true;
		start();
	}

	/**
	 * isComplete is left unchanged, so after a finished run call reset first, or the next draw
	 * completes immediately; postInvalidate allows calls from off the UI thread.
	 */
	public void start() {
		isStarted = true;
		mSweep = 0;
		step = 0;
		postInvalidate();
	}

	/**
	 * Returns to idle, and nothing advances until start or complete is called.
	 */
	public void reset() {
		mSweep = 0;
		step = 0;
		isStarted = false;
		isComplete = false;
		postInvalidate();
	}
}
