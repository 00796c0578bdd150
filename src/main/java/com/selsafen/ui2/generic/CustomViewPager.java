/*
 * A ViewPager whose swiping can be switched off. While it is off, touches are neither intercepted
 * nor consumed, so swipes do not change pages but child views still receive their events.
 */
package com.selsafen.ui2.generic;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Disable the swipe effect for custom view pager 
 * 
 *
 */
public class CustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
    	
    	if(pagingEnabled){
    		return super.onInterceptTouchEvent(event);
    	}else{
    		return pagingEnabled;
    	}
       
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if(pagingEnabled){
    		return super.onTouchEvent(event);
    	}else{
    		return pagingEnabled;
    	}
        
    }

    /**
     * Takes effect on the next touch event; paging is on by default.
     */
    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }
}
