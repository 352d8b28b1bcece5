package hk.obvotix.grandproperty;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CoustomViewPager extends ViewPager {

    //Boolean variable. If set to true, the scrolling will be disabled
    private Boolean disable = false;

    public CoustomViewPager(Context context) {
        super(context);
    }

    public CoustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //This will intercept the touch event
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, touches are neither intercepted nor consumed, so the child views still
        // get them.
        return disable ? false : super.onInterceptTouchEvent(event);
    }

    //This will do nothing on scrolling action
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //Disable or enable the scroll here
        return disable ? false : super.onTouchEvent(event);
    }

    //This method we can set scroll off or on
    public void disableScroll(Boolean disable){
        this.disable = disable;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // smoothScroll is ignored, so every page change jumps without animation, even when a
        // caller asks for a smooth scroll.
        super.setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item, false);
    }

}
