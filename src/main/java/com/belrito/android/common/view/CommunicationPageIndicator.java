package com.belrito.android.common.view;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityManager;
import android.widget.LinearLayout;

import com.belrito.android.common.listener.CommunicationPagerListener;
import com.belrito.android.utils.Log;

import java.util.List;

import org.belrito.android.R;

/**
 * Page indicator for the communication pager. It combines an image indicator and a circle
 * indicator, and can hide itself after a delay.
 */
public class CommunicationPageIndicator extends LinearLayout {
    /**
     * Id of chat page.
     */
    public static final int PAGE_CHAT = 0;
    /**
     * Id of call page.
     */
    public static final int PAGE_CALL = 1;
    /**
     * Id of share page.
     */
    public static final int PAGE_SHARE = 2;
    
    private static final String TAG = Log.getTagUI(CommunicationPageIndicator.class);
    /**
     * Delay before the page indicators hide themselves automatically.
     */
    private static final int HIDE_IMAGE_INDICATOR_AFTER_SECONDS = 4;
    /**
     * Bound to the looper of the constructing thread, so the hide runs on that thread.
     */
    private Handler hideHandler = new Handler();
    private Runnable hideRunnable = new Runnable() {
        
        @Override
        public void run() {
            // Goes through updateVisibility, so hiding also cancels any pending timer.
            updateVisibility(false);
        }
    };
    /**
     * False until setHasHideTimer(true); while false, the view never auto-hides.
     */
    protected boolean hasHideTimer;
    private Context context;
    ImagePageIndicator imagePageIndicator;
    CirclePageIndicator circlePageIndicator;
    
    /**
     * Constructor.
     * @param context
     *            - application context.
     * @param attrs
     *            - attribute set.
     */
    public CommunicationPageIndicator(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setGravity(Gravity.CENTER);
        initView(context);
        selectCurrentPage();
    }

    /**
     * Constructor.
     * @param context
     *            - application context.
     */
    public CommunicationPageIndicator(final Context context) {
        this(context, null);
    }

    private void initView(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.communication_page_indicator, this, true);
        imagePageIndicator = (ImagePageIndicator) findViewById(R.id.imagePageIndicator);
        circlePageIndicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicator);
        selectCurrentPage();
    }
    
    /**
     * Restarts the timer; it only runs when no spoken feedback service is enabled.
     */
    protected void startHideTimer() {

        // Cancels any pending hide first, so at most one is queued and each call restarts the full
        // delay.
        stopHideTimer();
        
        if (context != null) {
            List<AccessibilityServiceInfo> accessibilityServicesInfosList =
                    ((AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE))
                            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);

            // Never auto-hides while a spoken-feedback service is enabled.
            if (hasHideTimer && accessibilityServicesInfosList.isEmpty()) {
                hideHandler.postDelayed(hideRunnable, HIDE_IMAGE_INDICATOR_AFTER_SECONDS * 1000);
            }
        }
    }

    /**
     * Stops the timer
     */
    protected void stopHideTimer() {
        hideHandler.removeCallbacks(hideRunnable);
    }
    
    /**
     * Sets if the view hides itself after a delay once it is made visible
     * @param hasTimer if true the view will hide itself after the delay
     */
    public void setHasHideTimer(boolean hasTimer) {
        hasHideTimer = hasTimer;
        // Enabling starts a countdown right away, even if the view is not visible.
        startHideTimer();
    }

    /**
     * Sets the visibility of the view and starts/stops the timer
     * @param visible if true the view is VISIBLE otherwise it is INVISIBLE
     */
    public void updateVisibility(boolean visible) {
        // INVISIBLE keeps the view's layout space, so surrounding views do not shift.
        setVisibility(visible ? VISIBLE : INVISIBLE);
        if (visible) {
            startHideTimer();
        } else {
            stopHideTimer();
        }
    }

    /**
     * Link provided viewpager with indicator.
     * @param viewPager
     *            - current view pager.
     */
    public void setViewPager(final ViewPager viewPager) {
        // Only the circle indicator follows the pager. The image indicator is driven through
        // setCurrentPage.
        circlePageIndicator.setViewPager(viewPager);
    }

    /**
     * Set current page.
     * @param currentPage
     *            - id of the page
     */
    public void setCurrentPage(final int currentPage) {
        imagePageIndicator.setCurrentPage(currentPage);
    }

    /**
     * Mark current page selected.
     */
    private void selectCurrentPage() {
        imagePageIndicator.selectCurrentPage();
    }

    /**
     * Adds a page to the view.
     * @param page
     *            - the page id
     */
    public void addPage(int page){
        imagePageIndicator.addPage(page);
    }

    /**
     * Removes a page from the view.
     * @param page
     *            - the page id
     */
    public void removePage(int page){
        imagePageIndicator.removePage(page);
    }

	public boolean hasPage(int page){
		return imagePageIndicator.hasPage(page);
	}

    /**
     * set CommunicationPager listener.
     * @param pagerListener
     *            - the CommunicationPager listener
     */
    public void setCommunicationPagerListener(final CommunicationPagerListener pagerListener) {
        imagePageIndicator.setCommunicationPagerListener(pagerListener);
    }
    
    /**
     * Update the call indicator image
     * @param videoCall whether this is a video call
     */
    public void updateCallIndicator(boolean videoCall) {
    	imagePageIndicator.updateCallIndicator(videoCall);
    }

	/**
	 * Update the chat indicator (number)
     * @param newMessageCount the number of not-yet read messages
	 */
	public void updateChatMessageCount(int newMessageCount) {
		imagePageIndicator.updateChatMessageCount(newMessageCount);
	}

}
