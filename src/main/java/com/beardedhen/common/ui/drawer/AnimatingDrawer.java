package com.beardedhen.common.ui.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.beardedhen.common.utils.DisplayUtils;

/**
 * Layout holding a left sidebar, a right sidebar and a content view. Opening a sidebar slides the
 * content aside by that sidebar's width. initialise must run before the first measure, layout or
 * touch event, since those all use the child views.
 */
public class AnimatingDrawer extends RelativeLayout {
	public static final int DURATION = 300;

	/**
	 * Runs when a closing slide ends. It hides the sidebar, flips the opened flag, lays out again
	 * and then notifies the listener.
	 */
	class CloseListener implements Animation.AnimationListener {
		View iSidebar, iContent;
		boolean left;

		CloseListener(final View aSidebar, final View aContent, boolean aLeft) {
			iSidebar = aSidebar;
			iContent = aContent;
			left = aLeft;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Clearing first drops the held translation, so the next layout does not add a second
			// offset. It also lets the toggle methods start a new animation.
			iContent.clearAnimation();
			iSidebar.setVisibility(INVISIBLE);
			if (left) {
				// A close only starts while the flag is true, and toggles are ignored
				// mid-animation, so this always leaves it false.
				openedLeft = !openedLeft;
			} else {
				openedRight = !openedRight;
			}
			requestLayout();

			if (listener != null) {
				if (left) {
					listener.onLeftSidebarClosed();
				} else {
					listener.onRightSidebarClosed();
				}
			}
		}
	}

    /**
     * A horizontal swipe to the right opens the left sidebar, and a swipe to the left opens the
     * right one. A swipe toward an already open opposite sidebar is passed to the listener, if
     * there is one, instead.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(
                MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY) {
            return handleFling(e1, e2, velocityX, true, swipeThreshold);
        }

        @Override
        public boolean onScroll(
                MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            // Velocity 0 with checkVelocity false means only the distance is checked. Scroll fires
            // repeatedly during a drag, but the animation guard in the toggle methods stops repeat
            // toggles.
            return handleFling(e1, e2, 0, false, swipeThreshold);
        }

        private boolean handleFling(MotionEvent e1, MotionEvent e2,
                float velocityX, boolean checkVelocity, int threshold) {
            // Measured from the down event to the current event; positive means the finger moved
            // right.
            float diffX = e2.getX() - e1.getX();
            boolean proceed = false;
            if (checkVelocity) {
                // Fling velocity in pixels per second, compared with an unscaled 100.
                if (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)

                    proceed = true;
            } else {
                proceed = true;
            }
            // The threshold is in pixels after initialise, for example 150 px at a density of 3.0.
            if (Math.abs(diffX) > threshold
                    && proceed) {
                if (diffX > 0) {
                    if (openedRight) {
                        return listener != null && listener.onContentTouchedWhenOpening();
                    }
                    if (!openedLeft) {
                        toggleSidebarLeft();
                        return true;
                    }
                } else {
                    if (openedLeft) {
                        return listener != null && listener.onContentTouchedWhenOpening();
                    }
                    if (!openedRight) {
                        toggleSidebarRight();
                        return true;
                    }
                }
            }
            return false;
        }

    }

	public interface Listener {
		/**
		 * If the content is touched, should return true to consume the touch
		 * event.
		 */
		boolean onContentTouchedWhenOpening();

		void onRightSidebarOpened();

		void onRightSidebarClosed();

		void onLeftSidebarOpened();

		void onLeftSidebarClosed();
	}

	/**
	 * Runs around an opening slide. The sidebar is made visible at the start so it shows as the
	 * content moves away.
	 */
	class OpenListener implements Animation.AnimationListener {
		View iSidebar, iContent;
		boolean left;

		OpenListener(final View aSidebar, final View aContent, boolean aLeft) {
			iSidebar = aSidebar;
			iContent = aContent;
			left = aLeft;
		}

		public void onAnimationEnd(Animation arg0) {
			iContent.clearAnimation();
			if (left) {
				// An open only starts while the flag is false, so this always leaves it true.
				openedLeft = !openedLeft;
			} else {
				openedRight = !openedRight;
			}
			requestLayout();

			if (listener != null) {
				if (left) {
					listener.onLeftSidebarOpened();
				} else {
					listener.onRightSidebarOpened();
				}
			}

		}

		public void onAnimationRepeat(Animation arg0) {

		}

		public void onAnimationStart(Animation arg0) {
			iSidebar.setVisibility(VISIBLE);
		}

	}

	protected Animation animation;
	protected CloseListener closeListenerLeft;
	protected CloseListener closeListenerRight;
	protected View content;

	private GestureDetector gestureDetector;
	private static final int SWIPE_THRESHOLD_DP = 50;
	private static final int SWIPE_VELOCITY_THRESHOLD = 100;

	protected Listener listener;
	protected OpenListener openListenerLeft;
	protected OpenListener openListenerRight;
	protected boolean openedLeft;
	protected boolean openedRight;

	protected View sidebarLeft;

	/**
	 * Overwritten with the measured width on every measure pass.
	 */
	protected int sidebarWidthLeft = 150;

	protected View sidebarRight;
	protected int sidebarWidthRight = 150;
	
	/**
	 * Holds the raw dp value until initialise converts it.
	 */
	private int swipeThreshold = SWIPE_THRESHOLD_DP;

    protected boolean pressed = false;

	public AnimatingDrawer(Context context) {
		this(context, null);
	}

	public AnimatingDrawer(Context context, AttributeSet a) {
		super(context, a);

	}

	/**
	 * Must call this before use!
	 * 
	 * @param sidebarLeftRes id of the left sidebar view
	 * @param sidebarRightRes id of the right sidebar view
	 * @param contentRes id of the content view
	 */
	public void initialise(int sidebarLeftRes, int sidebarRightRes, int contentRes) {

		sidebarLeft = findViewById(sidebarLeftRes);
		sidebarRight = findViewById(sidebarRightRes);
		content = findViewById(contentRes);

		openListenerLeft = new OpenListener(sidebarLeft, content, true);
		closeListenerLeft = new CloseListener(sidebarLeft, content, true);
		openListenerRight = new OpenListener(sidebarRight, content, false);
		closeListenerRight = new CloseListener(sidebarRight, content, false);
        gestureDetector = new GestureDetector(getContext(), new MyGestureListener());
        swipeThreshold = DisplayUtils.dipToPixels(getContext(), SWIPE_THRESHOLD_DP);
	}

	/**
	 * Overridden layout method to set position of the content on load before
	 * animation for open / close begins
	 */
	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {

		// Both sidebars stay fixed at their edges behind the content, and only the content is
		// offset. For example, with a left width of 200 and a width of 1080, the content spans 200
		// to 1280. Children are placed in this view's own coordinates, from 0.
		r -= l;
		b -= t;
		l = 0;
		int top = 0;
		sidebarLeft.layout(l, top, l + sidebarWidthLeft, top + sidebarLeft.getMeasuredHeight());
		sidebarRight.layout(r - sidebarWidthRight, top, r, top + sidebarRight.getMeasuredHeight());
		if (openedLeft) {
			content.layout(l + sidebarWidthLeft, top, r + sidebarWidthLeft, b);
		} else {
			if (openedRight) {
				content.layout(l - sidebarWidthRight, top, r - sidebarWidthRight,
						b);
			} else {
				content.layout(l, top, r, b);
			}
		}

	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Sidebars must be measured before their widths are read below.
		super.measureChildren(widthMeasureSpec, heightMeasureSpec);

        // Keeps the slide distance equal to the sidebar's current measured width.
        sidebarWidthLeft = sidebarLeft.getMeasuredWidth();
        sidebarWidthRight = sidebarRight.getMeasuredWidth();
	}

	@Override
	protected void measureChild(View child, int parentWidthSpec, int parentHeightSpec) {
		super.measureChild(child, parentWidthSpec, parentHeightSpec);

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Every event reaches the gesture detector first; a recognised swipe takes the event
        // stream from the children.
        if (gestureDetector.onTouchEvent(ev)) {
            return true;
        }

		// While a sidebar is open, a tap on the visible content goes to the listener. Moves and
		// other actions pass through.
		if (isOpening()) {

            int action = ev.getAction();

            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
                return false;
            }
            
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            
            // Content bounds already include the open offset. The strict comparisons leave the
            // edges out.
            boolean inRect = content.getLeft() < x &&
                    content.getRight() > x &&
                    content.getTop() < y &&
                    content.getBottom() > y;

            if (inRect) {

                if (action == MotionEvent.ACTION_DOWN) {
                    pressed = true;
                }

                // Counts only when the down also landed inside the content; any down or up outside
                // clears it.
                if (pressed && action == MotionEvent.ACTION_UP) {
                    if (listener == null) {
                        return false;
                    }
                    pressed = false;
                    return listener.onContentTouchedWhenOpening();
                }
            } else {
                pressed = false;
            }
		}
		return false;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * Determines if either of the side bars are currently open
	 * 
	 * @return true if the left or right sidebar is open
	 */
	public boolean isOpening() {
		return openedLeft || openedRight;
	}

	/**
	 * Toggle method to open / close the left sidebar
	 */
	public void toggleSidebarLeft() {
		// Ignored while an animation is running or held. The end listener clears it.
		if (content.getAnimation() != null) {
			return;
		}
		if (openedLeft) {
			// Closing moves the content left by the width back to rest; opening moves it right.
			animation = new TranslateAnimation(0, -sidebarWidthLeft, 0, 0);
			animation.setAnimationListener(closeListenerLeft);
			animation.setInterpolator(new AccelerateInterpolator());
		} else {
			animation = new TranslateAnimation(0, sidebarWidthLeft, 0, 0);
			animation.setAnimationListener(openListenerLeft);
			animation.setInterpolator(new AccelerateInterpolator());
		}
		animation.setDuration(DURATION);
		// Fill-after holds the content at its end position until the end listener relayouts it.
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		content.startAnimation(animation);
	}

	/**
	 * Toggle method to open / close the right sidebar
	 */
	public void toggleSidebarRight() {
		if (content.getAnimation() != null) {
			return;
		}
		// Mirror of the left side: opening moves the content left and closing moves it right.
		if (openedRight) {
			animation = new TranslateAnimation(0, sidebarWidthRight, 0, 0);
			animation.setAnimationListener(closeListenerRight);
		} else {
			animation = new TranslateAnimation(0, -sidebarWidthRight, 0, 0);
			animation.setAnimationListener(openListenerRight);
		}
		animation.setDuration(DURATION);
		animation.setFillAfter(true);
		animation.setFillEnabled(true);
		content.startAnimation(animation);
	}

	/**
	 * No effect when already open or while any slide is in progress.
	 */
	public void openSidebarLeft() {
		if (!openedLeft) {
			toggleSidebarLeft();
		}
	}

	public void closeSidebarLeft() {
		if (openedLeft) {
			toggleSidebarLeft();
		}
	}

	public void closeSidebarRight() {
		if (openedRight) {
			toggleSidebarRight();
		}
	}

}
