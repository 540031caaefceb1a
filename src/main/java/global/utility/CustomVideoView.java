/*
 * Passes touches and key presses to one optional listener and consumes them. With no listener set,
 * both go to VideoView as usual.
 */
package global.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * A VideoView that tells its listener about a touch or a key press, which skips the video.
 */
public class CustomVideoView extends VideoView {
	public interface AnyEventListener {
		void onEvent();
	}

	private AnyEventListener mAnyEventListener;

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAnyEventListener(AnyEventListener listener) {
		mAnyEventListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only the touch-down is taken, so the move and up events of that gesture still reach
		// VideoView.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mAnyEventListener != null) {
			mAnyEventListener.onEvent();
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key, back included, is consumed while a listener is set.
		if (mAnyEventListener != null) {
			mAnyEventListener.onEvent();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
