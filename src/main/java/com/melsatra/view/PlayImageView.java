/*
 * Plays a list of image files. frameTask shows the frame at position, reports it, advances and
 * reposts itself on the main looper after 400 ms divided by speed. stop removes the task,
 * startPlay posts it again, and speed or position changes take effect on the next frame. canPlay
 * must be true, or startPlay does nothing.
 */
package com.melsatra.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a list of image files frame by frame. The speed (x1 to x8) divides the frame time; onSpeed
 * doubles it, onBack halves it.
 */
public class PlayImageView extends ImageView {

	public interface onChanageListener {
		/** A frame is shown. */
		void onChanage(int position);

		/** The last frame was shown. */
		void onStop();
	}

	private static final long FRAME_MS = 400;
	private static final int MAX_SPEED = 8;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private List<String> paths = new ArrayList<String>();
	private boolean canPlay;
	private int position;
	private int speed = 1;
	private onChanageListener listener;

	private final Runnable frameTask = new Runnable() {
		@Override
		public void run() {
			// Past the end the task reports onStop once and does not repost, so playback ends by
			// itself.
			if (position >= paths.size()) {
				if (listener != null) {
					listener.onStop();
				}
				return;
			}
			// Each frame is decoded from its file on the UI thread when it is shown.
			setImageDrawable(Drawable.createFromPath(paths.get(position)));
			if (listener != null) {
				listener.onChanage(position);
			}
			position++;
			// Frame delay: 400 ms at x1, 200 at x2, 100 at x4 and 50 at x8.
			handler.postDelayed(this, FRAME_MS / speed);
		}
	};

	public PlayImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initData(List<String> list) {
		// Stops first so that a running task cannot index the new list at an old position.
		stop();
		// Copied, so later changes to the caller's list do not affect playback.
		paths = new ArrayList<String>(list);
		position = 0;
	}

	public void setCanPlay(boolean canPlay) {
		this.canPlay = canPlay;
	}

	public void setOnUIChanageListener(onChanageListener listener) {
		this.listener = listener;
	}

	/** Plays from the frame at from, or from the first one when from is past the end. */
	public void startPlay(int from) {
		stop();
		if (!canPlay || paths.isEmpty()) {
			return;
		}
		// A negative or too large from restarts at frame 0.
		position = from >= 0 && from < paths.size() ? from : 0;
		handler.post(frameTask);
	}

	/** Pauses and returns the position of the next frame. */
	public int stop() {
		handler.removeCallbacks(frameTask);
		// Position is already past the shown frame, so passing it back to startPlay resumes
		// without repeating that frame.
		return position;
	}

	/** Keeps the position at from and doubles the speed; returns the speed. */
	public int onSpeed(int from) {
		moveTo(from);
		// Goes 1, 2, 4, 8, then stays at 8.
		speed = Math.min(speed * 2, MAX_SPEED);
		return speed;
	}

	/** Keeps the position at from and halves the speed; returns the speed. */
	public int onBack(int from) {
		moveTo(from);
		// Goes 8, 4, 2, 1, then stays at 1.
		speed = Math.max(speed / 2, 1);
		return speed;
	}

	private void moveTo(int from) {
		// from is clamped to 0 through size; size makes the next tick report onStop.
		position = Math.max(0, Math.min(from, paths.size()));
	}
}
