package com.zenrodor.java.f.e.m.orange;

/**
 * Callback runnable
 */
final class CallbackRunnable implements Runnable {

    private final OrangeStorage callback;
    private final String url;

    /**
     * private constructor
     *
     * @param callback the callback object
     * @param url      the redirect url
     */
    private CallbackRunnable(OrangeStorage callback, String url) {
        this.callback = callback;
        this.url = url;
    }

    @Override
    public final void run() {
        this.callback.handleRedirect(this.url);
    }

    /**
     * creates a new runnable
     *
     * @param callback the callback object
     * @param url      the redirect url
     * @return the runnable
     */
    public static Runnable create(OrangeStorage callback, String url) {
        return new CallbackRunnable(callback, url);
    }

}
