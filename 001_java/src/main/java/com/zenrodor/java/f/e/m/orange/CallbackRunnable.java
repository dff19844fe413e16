package com.zenrodor.java.f.e.m.orange;

/**
 * Callback runnable
 */
final class CallbackRunnable implements Runnable {

    private final OrangeStorage storage;
    private final String url;

    /**
     * private constructor
     *
     * @param storage  the Orange storage that handles the redirect
     * @param url      the redirect url
     */
    private CallbackRunnable(OrangeStorage storage, String url) {
        this.storage = storage;
        this.url = url;
    }

    @Override
    public final void run() {
        this.storage.handleRedirect(this.url);
    }

    /**
     * creates a new runnable
     *
     * @param storage  the Orange storage that handles the redirect
     * @param url      the redirect url
     * @return the runnable
     */
    public static Runnable create(OrangeStorage storage, String url) {
        return new CallbackRunnable(storage, url);
    }

}
