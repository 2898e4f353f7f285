/*
 * Compound view that inflates a ProgressBar and a TextView and keeps the text showing the same
 * value with a percent sign. The constructor applies an optional progress drawable and a starting
 * progress, 0 by default, from XML.
 */
package com.bralaria.wifienhance.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralaria.wifienhancecore.core.R;

public class NumProgressBar extends RelativeLayout {
	private TextView percentage;
	private ProgressBar progressBar;

	public NumProgressBar(Context context) {
		this(context, null);
	}

	public NumProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = LayoutInflater.from(context).inflate(
				R.layout.progress_with_num, this);
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		percentage = (TextView) view.findViewById(R.id.tv_percentage);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.numProgress);
		Drawable drawable = typedArray
				.getDrawable(R.styleable.numProgress_progressDrawable);
		if (drawable != null) {
			progressBar.setProgressDrawable(drawable);
		}
		int progress = typedArray.getInteger(R.styleable.numProgress_progress,
				0);
		setProgress(progress);
		typedArray.recycle();
	}

	/**
	 * The value is passed straight through, so for a bar with max 100, 150 shows "150%" while the
	 * bar clamps to 100.
	 */
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
		percentage.setText(progress + "%");
	}

	public int getProgress() {
		return progressBar.getProgress();
	}
}
