/*
 * Counts elapsed seconds and shows them as a title above a formatted time. XML attributes set the
 * starting time, the step, the limit, the colours, the padding and the text sizes. start hands a
 * task to a CheckInTimer with a delay of tickInterval seconds. Each run calls tick, which adds the
 * step, redraws the time and notifies the DelayListener, and once the limit is reached the task
 * stops the timer.
 */
package com.selbevan.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.selbevan.callbacks.DelayListener;
import com.selbevan.prod.R;
import com.selbevan.util.CheckInTimer;
import com.selbevan.util.Utils;
import com.tenpearls.android.components.TextView;

public class TimerView extends LinearLayout {
	private long elapsedSeconds;
	private int tickInterval = 1;
	private TextView titleView;
	private TextView timeView;
	/**
	 * Zero means no limit. Any other value stops the timer once elapsedSeconds reaches or passes
	 * it.
	 */
	private int maximumTime;
	private DelayListener timerListener;
	private CheckInTimer handler;

	public TimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public TimerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public void init(Context context, AttributeSet attrs) {
		TypedArray arrayOfAttributes = context.obtainStyledAttributes(attrs, R.styleable.TimerView);
		elapsedSeconds = arrayOfAttributes.getInt(R.styleable.TimerView_timerElapsedSeconds, 0);
		tickInterval = arrayOfAttributes.getInt(R.styleable.TimerView_timerTick, 1);
		maximumTime = arrayOfAttributes.getInt(R.styleable.TimerView_timerMaxSeconds, 0);

		// Both child views are built from this view's own XML attributes, so TextView attributes
		// given there apply to the title and the time alike.
		titleView = new TextView(context, attrs);
		timeView = new TextView(context, attrs);
		applyAttributes(arrayOfAttributes);

		addView(titleView);
		addView(timeView);

		arrayOfAttributes.recycle();
	}

	private void applyAttributes(TypedArray arrayOfAttributes) {
		titleView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		timeView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		titleView.setGravity(Gravity.CENTER);
		timeView.setGravity(Gravity.CENTER);
		titleView.setSingleLine(true);
		timeView.setSingleLine(true);
		titleView.setTextColor(arrayOfAttributes.getColor(R.styleable.TimerView_timerTitleColor, android.graphics.Color.BLACK));
		timeView.setTextColor(arrayOfAttributes.getColor(R.styleable.TimerView_timerTimeColor, android.graphics.Color.BLACK));

		int titlePadding = arrayOfAttributes.getDimensionPixelSize(R.styleable.TimerView_timerTitlePadding, 0);
		int timePadding = arrayOfAttributes.getDimensionPixelSize(R.styleable.TimerView_timerTimePadding, 0);
		titleView.setPadding(titlePadding, titlePadding, titlePadding, titlePadding);
		timeView.setPadding(timePadding, timePadding, timePadding, timePadding);
		// Sizes are read and applied in pixels, and the 13 and 24 defaults are pixels too, not
		// scaled units.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, arrayOfAttributes.getDimensionPixelSize(R.styleable.TimerView_timerTitleTextSize, 13));
		timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, arrayOfAttributes.getDimensionPixelSize(R.styleable.TimerView_timerTimeTextSize, 24));
		titleView.setText(arrayOfAttributes.getString(R.styleable.TimerView_timerTitle));
		timeView.setText(Utils.formatDuration((int) elapsedSeconds));
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * The interval is read when start schedules the task, so a new value takes effect only at the
	 * next start.
	 */
	public void setTick(int tick) {
		tickInterval = tick;
	}

	/**
	 * The displayed time is not redrawn here; it changes at the next tick.
	 */
	public void setElapsedTimeInSeconds(int elapsedTime) {
		this.elapsedSeconds = elapsedTime;
	}

	public long getElapsedTimeInSeconds() {
		return elapsedSeconds;
	}

	public void setTimeListener(DelayListener listener) {
		this.timerListener = listener;
	}

	public void clearTimerListener() {
		this.timerListener = null;
	}

	public void setMaximumTime(int maxTime) {
		this.maximumTime = maxTime;
	}

	public int getMaximumTime() {
		return maximumTime;
	}

	public void start() {
		if (handler == null) handler = new CheckInTimer();
		// Example with tick 5, maximum 28 and a start of 0: the runs raise the count to 5, 10 and
		// so on up to 30. At 30, which is not below 28, the timer stops after onTick(30) and then
		// reports onMaximumTimeReached.
		handler.scheduleTask(new Runnable() {
			@Override
			public void run() {
				tick();
				if (maximumTime != 0 && maximumTime <= elapsedSeconds){
					stop();
					//If max is reached dont send tick again.
					if (timerListener != null) timerListener.onMaximumTimeReached();
					return;
				}
			}
		}, tickInterval * 1000);
	}

	public void stop() {
		// There is nothing to cancel when start was never called.
		if (handler == null) return;
		handler.cancelTask();
		// Also drops every pending callback and message on the handler, so no queued run ticks
		// after stop.
		handler.removeCallbacksAndMessages(null);
	}

	private void tick() {
		elapsedSeconds += tickInterval;
		timeView.setText(Utils.formatDuration((int) elapsedSeconds));
		if (timerListener != null) timerListener.onTick(elapsedSeconds);
	}
}
