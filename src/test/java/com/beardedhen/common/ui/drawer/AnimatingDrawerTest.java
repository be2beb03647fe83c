/*
 * Checks how an AnimatingDrawer lays out its content and handles a swipe when it sits inside a
 * FrameLayout that offsets it with margins. The child helper adds plain views with RelativeLayout
 * params, and touch sends synthetic events at a fixed y of 300 straight to a view's
 * dispatchTouchEvent. The test builds three children, initialises the drawer with their ids,
 * attaches it with margins and lets layout run. It then asserts the content's position and size,
 * opens the right sidebar and swipes rightward.
 */
package com.beardedhen.common.ui.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnimatingDrawerTest {

	private static View child(AnimatingDrawer drawer, int id, int width) {
		View view = new View(drawer.getContext());
		view.setId(id);
		// Each child gets the width it is given and the drawer's full height; the ids 1, 2 and 3
		// are the ones passed to initialise later.
		drawer.addView(view, new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	private static void touch(View view, int action, float x) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant and metaState is 0, so each event stands
		// on its own rather than forming a timed gesture history.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 300, 0));
	}

	@Test
	public void drawerBelowAndRightOfItsParentsEdgeFillsItselfAndASwipeWithoutListenerKeepsTheSidebar() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AnimatingDrawer drawer = new AnimatingDrawer(activity);
		child(drawer, 1, 200);
		child(drawer, 2, 200);
		View content = child(drawer, 3, ViewGroup.LayoutParams.MATCH_PARENT);
		// the content takes touches, as a list or a button in it does
		content.setClickable(true);
		// initialise runs only after all three children exist, because it is given their ids.
		drawer.initialise(1, 2, 3);
		FrameLayout root = new FrameLayout(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// Margins of 40 left and 100 top move the drawer away from the root's origin, so the
		// asserts of 0 below prove the content is placed relative to the drawer and not the root.
		params.leftMargin = 40;
		params.topMargin = 100;
		root.addView(drawer, params);
		activity.setContentView(root);
		// Idling the main looper runs the posted layout passes, so the sizes read below are real.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, content.getLeft());
		assertEquals(0, content.getTop());
		assertEquals(drawer.getWidth(), content.getWidth());
		assertEquals(drawer.getHeight(), content.getHeight());

		drawer.toggleSidebarRight();
		// One second of looper time lets the opening animation finish before isOpening is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(drawer.isOpening());
		// a swipe toward the left sidebar while the right one is open, with no listener set
		touch(drawer, MotionEvent.ACTION_DOWN, 30);
		touch(drawer, MotionEvent.ACTION_MOVE, 130);
		touch(drawer, MotionEvent.ACTION_MOVE, 230);
		touch(drawer, MotionEvent.ACTION_UP, 230);
		assertTrue(drawer.isOpening());
	}
}
