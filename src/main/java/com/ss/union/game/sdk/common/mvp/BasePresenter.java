/*
 * Keeps the view given to attach and forwards loading and toast calls to it; after detach they are
 * dropped.
 */
package com.ss.union.game.sdk.common.mvp;

/**
 * MVP架构的基础类
 *
 * @param <T> view继承{@link BaseView}
 */
public abstract class BasePresenter<T extends BaseView> implements IPresenter<T> {
    protected T mView;

    @Override
    public void attach(T t) {
        mView = t;
    }

    @Override
    public void detach() {
        mView = null;
    }

    protected void hideLoading() {
        // Read once so the null check and the call see the same reference even if detach runs
        // meanwhile.
        T view = mView;
        if (view != null) {
            view.hideLoading();
        }
    }

    protected void showLoading() {
        T view = mView;
        if (view != null) {
            view.showLoading();
        }
    }

    protected void toast(String msg) {
        T view = mView;
        if (view != null) {
            view.toast(msg);
        }
    }

}
