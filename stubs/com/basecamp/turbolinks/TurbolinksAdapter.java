package com.basecamp.turbolinks;

/**
 * Stand-in for Turbolinks Android's TurbolinksAdapter (the library is not served): the callbacks
 * a TurbolinksSession reports its page events to.
 */
public interface TurbolinksAdapter {
    void onPageFinished();

    void onReceivedError(int errorCode);

    void pageInvalidated();

    void requestFailedWithStatusCode(int statusCode);

    void visitCompleted();

    void visitProposedToLocationWithAction(String location, String action);
}
