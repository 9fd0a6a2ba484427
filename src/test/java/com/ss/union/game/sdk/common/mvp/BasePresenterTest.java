/*
 * Checks that a presenter passes its view calls on to an attached view and drops them once the
 * view is detached.
 */
package com.ss.union.game.sdk.common.mvp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BasePresenterTest {

    /**
     * Records each view call in order as a string, so one assert can compare the whole sequence.
     */
    static class RecordingView implements BaseView {
        final List<String> calls = new ArrayList<>();

        @Override
        public void hideLoading() {
            calls.add("hideLoading");
        }

        @Override
        public void showLoading() {
            calls.add("showLoading");
        }

        @Override
        public void toast(String s) {
            calls.add("toast " + s);
        }
    }

    static class LoginPresenter extends BasePresenter<RecordingView> {
        void load(String msg) {
            showLoading();
            toast(msg);
            hideLoading();
        }
    }

    @Test
    public void attachedViewGetsCallsAndNothingAfterDetach() {
        RecordingView view = new RecordingView();
        LoginPresenter presenter = new LoginPresenter();
        presenter.attach(view);
        presenter.load("hello");
        presenter.detach();
        // Runs after detach; the expected list holds nothing from this call, so it must neither
        // reach the view nor throw.
        presenter.load("late");
        assertEquals("[showLoading, toast hello, hideLoading]", view.calls.toString());
    }
}
