/*
 * A ViewPager whose swipe paging can be switched off, and whose smooth scrolls run with a fixed
 * duration of 100 whatever duration the caller passes in.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollingViewPager extends ViewPager {


  private boolean pagingEnabled = true;

  public ScrollingViewPager(Context context) {
    super(context);
  }

  public ScrollingViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void smoothScrollTo(int x, int y, int duration) {
    super.smoothScrollTo(x, y, 100);
  }

  public void setPagingEnabled(boolean enabled) {
    pagingEnabled = enabled;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // While paging is disabled, neither interception nor touch handling reaches ViewPager, so
    // swipes are not handled at all; setPagingEnabled(true) restores them.
    return pagingEnabled && super.onInterceptTouchEvent(event);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return pagingEnabled && super.onTouchEvent(event);
  }
}
