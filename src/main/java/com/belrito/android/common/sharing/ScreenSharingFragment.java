/*
 * Shows a remote screen share on a SurfaceView inside a ScreenSharingLayout that reports zoom and
 * pan. showSharing makes the views visible and, when the chat is not yet sharing, starts a thread
 * that polls isSharingSurfaceReady and then calls init and start on the unified screen sharing
 * service. setSurfacePosition fits the surface into the container at sharingRatio and sets the
 * ready flag on the UI thread. Layout changes, ratio updates and the layout's scale and move
 * events all pass through it. On tablets it also adds voice and video call items to the options
 * menu.
 */
package com.belrito.android.common.sharing;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.ScreenSharingInfo;
import com.belrito.android.common.fragments.BaseFragment;
import com.belrito.android.common.utils.ChatMenuUtils;
import com.belrito.android.utils.Log;
import com.belrito.uss.IUssCallbacksListener;
import com.welmelin.android.common.util.ResUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * <p>
 * Fragment displaying a remote screen sharing session
 * </p>
 */
public class ScreenSharingFragment extends BaseFragment implements View.OnClickListener, ScreenSharingLayoutListsner {

    private static final String TAG = Log.getTagUI(ScreenSharingFragment.class);

    /**
     * Starting width-to-height ratio of the surface, used until onRatioUpdated supplies another.
     */
    private static final double DEFAULT_RATIO = 1.2222222;

    /**
     * Stays -1 until the first layout change, and setSurfacePosition does nothing while either
     * size is -1.
     */
    private int layoutViewHeight = -1;
    private int layoutViewWidtht = -1;

    /** Set once the surface has been laid out; the start thread waits for it **/
    private volatile boolean isSharingSurfaceReady;

    private ClientCommonApplication app;
    private Context mContext;
    private ChatBean currentChatBean;
    /**
     * Static, so it is shared by all instances, and a new fragment starts with the last reported
     * ratio.
     */
    private static double sharingRatio = DEFAULT_RATIO;

    private SurfaceView sharingSurface;
    private ScreenSharingLayout sharingView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[screen-sharing] onCreate");
        app = ClientCommonApplication.getInstance();
        mContext = getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
        if (ClientCommonApplication.getInstance().isTablet()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_sharing_fragment, container, false);
        // The root view's size is what the surface is fitted into.
        view.addOnLayoutChangeListener(onLayoutChangeListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "[screen-sharing] onViewCreated");
        sharingView = (ScreenSharingLayout) view.findViewById(R.id.screen_sharing);
        sharingView.setScreenSharingLayoutListener(this);
        sharingSurface = (SurfaceView) view.findViewById(R.id.sharingView);
        // Both stay hidden until showSharing, and setSurfacePosition skips all work while the
        // surface is hidden.
        sharingView.setVisibility(View.INVISIBLE);
        sharingSurface.setVisibility(View.INVISIBLE);
        sharingView.setOnClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (ClientCommonApplication.getInstance().isTablet()) {
            inflater.inflate(R.menu.xmpp_chat_menu, menu);
            menu.findItem(R.id.action_call_voice).setIcon(
                    ResUtils.generateReusableTintedDrawable(R.drawable.action_voice_regular, ResUtils.getToolbarIconTint()));
            menu.findItem(R.id.action_call_video).setIcon(
                    ResUtils.generateReusableTintedDrawable(R.drawable.action_video_regular, ResUtils.getToolbarIconTint()));
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // currentChatBean is null until showSharing has run.
        ChatMenuUtils.onPrepareOptionsMenu(menu, currentChatBean, true, mContext);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ChatMenuUtils.handleCallItemSelected(item, currentChatBean, getActivity());
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateToolbar() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == sharingView && getParentFragment() instanceof CommunicationEventsListener) {
            ((CommunicationEventsListener) getParentFragment()).updateCallControlVisibility();
        }
    }

    /**
     * chatBean must carry screen sharing info, which is used with no null check.
     */
    public void showSharing(final IUssCallbacksListener screenSharingListener, final ChatBean chatBean) {
        currentChatBean = chatBean;
        ScreenSharingInfo info = chatBean.getScreenSharingInfo();
        final String url = info.getHost();
        final int port = info.getPort();
        final String room = info.getRoomId();
        final String title = chatBean.getTitle();
        Log.d(TAG, "[screen-sharing] showSharing chat: " + title + " room: " + room);
        sharingView.setVisibility(View.VISIBLE);
        sharingSurface.setVisibility(View.VISIBLE);
        // Fits the surface at scale 1 with no offset; if the container size is known, this also
        // sets the ready flag on the UI thread.
        setSurfacePosition(0, 0, 1);

        // A chat that already shares has a running session, so only the views are shown.
        if (!chatBean.hasActiveSharing()) {
            new Thread("SetSharing") {
                @Override
                public void run() {
                    // Polls every 200 ms; interrupts are swallowed, so the loop keeps going until
                    // the flag is set.
                    while (!isSharingSurfaceReady) {
                        try {
                            sleep(200);
                        } catch (InterruptedException ignore) {
                        }
                    }
                    // The surface and room are handed to init before start is called.
                    app.getUnifiedScreenSharing().init(sharingSurface, room);
                    Log.d(TAG, "[screen-sharing] init surface " + sharingSurface.hashCode());
                    String user = generateUser();
                    Log.d(TAG, "[screen-sharing] start " + url + " " + port + " " + title + " " + room);
                    app.getUnifiedScreenSharing().start(url, port, user, room, screenSharingListener);
                }
            }.start();
        }
    }

    /**
     * Builds the user string as the own full JID, then ';', then the device kind.
     */
    private String generateUser() {
        StringBuilder user = new StringBuilder();
        user.append(app.getXmppManager().getOwnFullJid());
        user.append(";");
        if (app.isTablet()) {
            user.append("androidtablet");
        } else {
            user.append("androidphone");
        }
        return user.toString();
    }

    private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Reacts only when the bounds change; the zoom is reset so the new size starts
            // unzoomed.
            if (top != oldTop || right != oldRight || bottom != oldBottom || left != oldLeft) {
                Log.d(TAG, "[screen-sharing] onLayoutChangeListener left " + left + " oldLeft " + oldLeft + " top " + top + " oldTop "
                        + oldTop + " right " + right + " oldRight " + oldRight + " bottom " + bottom + " oldBottom " + oldBottom);
                layoutViewHeight = v.getHeight();
                layoutViewWidtht = v.getWidth();
                sharingView.resetScale();
                setSurfacePosition(0, 0, 1);
            }
        }
    };

    /**
     * Fits the surface to height when the height-fitted width would fit, otherwise to width.
     * Example: a container of 1000x600 at ratio 1.2222222 gives possibleWidth 733, which is not
     * above 1000, so the size becomes 733x600 and the surface is placed at x = (1000-733)/2 = 133,
     * y = 0.
     */
    private void setSurfacePosition(final float dx, final float dy, final double scale) {
        final View view = getView();
        if (view != null && sharingSurface.getVisibility() == View.VISIBLE) {
            final int viewHeight = layoutViewHeight;
            final int viewWidth = layoutViewWidtht;
            Log.d(TAG, "[screen-sharing] holder - viewHeight: " + viewHeight + " viewWidth: " + viewWidth);
            if (viewHeight != -1 && viewWidth != -1) {
                final ViewGroup.LayoutParams remoteParams = sharingSurface.getLayoutParams();
                Log.d(TAG, "[screen-sharing] surface  before width: " + remoteParams.width + " height: " + remoteParams.height);
                int possibleWidth = (int) (viewHeight * sharingRatio);
                final boolean widthGreaterFinal = possibleWidth > viewWidth;
                // Above scale 1, centering is skipped and the pan offsets are applied as
                // translation.
                final boolean scaledFinal = scale > 1;
                if (widthGreaterFinal) {
                    remoteParams.width = (int) (viewWidth * scale);
                    remoteParams.height = (int) ((viewWidth * scale) / sharingRatio);
                } else {
                    remoteParams.width = (int) ((viewHeight * scale) * sharingRatio);
                    remoteParams.height = (int) (viewHeight * scale);
                }

                // The layout params are worked out on the calling thread and applied on the UI
                // thread; the ready flag is set only after they are applied.
                runOnUiThreadIfAttached(new Runnable() {
                    @Override
                    public void run() {
                        if (scaledFinal) {
                            sharingSurface.setTranslationX(dx);
                            sharingSurface.setTranslationY(dy);
                        } else {
                            if (widthGreaterFinal) {
                                sharingSurface.setX(0);
                                // Integer division centers the letterboxed surface vertically.
                                sharingSurface.setY((viewHeight - remoteParams.height) / 2);
                            } else {
                                sharingSurface.setX((viewWidth - remoteParams.width) / 2);
                                sharingSurface.setY(0);
                            }
                        }
                        sharingSurface.setLayoutParams(remoteParams);
                        sharingView.requestLayout();
                        Log.d(TAG, "[screen-sharing] setRemoteSurfacePosition LayoutParams after width: " + remoteParams.width + " height: "
                                + remoteParams.height);
                        isSharingSurfaceReady = true;
                        Log.d(TAG, "[screen-sharing] setRemoteSurfaceReady true");
                    }
                });
            }
        }
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    /**
     * Uses an exact double compare, so an equal ratio causes no relayout.
     */
    public void onRatioUpdated(double ratio) {
        if (ratio != sharingRatio) {
            sharingRatio = ratio;
            setSurfacePosition(0, 0, 1);
        }
    }

    /**
     * Pan limits worked out at the last scale change; they are negative when the surface is larger
     * than the layout.
     */
    private float maxDx = 0;
    private float maxDy = 0;

    @Override
    public void onScaleChanged(float newScale) {
        // The sizes are read before the new scale is applied.
        maxDx = sharingView.getWidth() - sharingSurface.getWidth();
        maxDy = sharingView.getHeight() - sharingSurface.getHeight();
        setSurfacePosition(0, 0, newScale);
    }

    /**
     * A move that would take the surface's left or top edge past zero becomes 0. A move beyond the
     * far edge is replaced by the stored limit. Example: a container width of 1000 and a surface
     * width of 1500 give a limit of -500, so left -400 with dx -200 reaches -600 and dx becomes
     * maxDx.
     */
    @Override
    public void onMoveEvent(float dx, float dy, float scale) {
        int left = sharingSurface.getLeft();
        int top = sharingSurface.getTop();
        if (left + dx < 0) {
            if (left + dx < sharingView.getWidth() - sharingSurface.getWidth()) {
                dx = maxDx;
            }
        } else {
            dx = 0;
        }
        if (top + dy < 0) {
            if (top + dy < sharingView.getHeight() - sharingSurface.getHeight()) {
                dy = maxDy;
            }
        } else {
            dy = 0;
        }
        setSurfacePosition(dx, dy, scale);

    }
}
