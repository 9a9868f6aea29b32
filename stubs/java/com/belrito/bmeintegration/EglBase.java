// Stand-in for the EGL context holder of the BME video renderer library (an Android .aar that is
// not available here). No GPU rendering happens under Robolectric; it only hands out its context.
package com.belrito.bmeintegration;

public class EglBase {

    /** The shared graphic context the renderers are initialised with. */
    public static class Context {
    }

    private Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        context = null;
    }
}
