package com.ss.union.game.sdk.common.mvp;

/**
 * MVP架构的基础类原始
 *
 * @param <T> view继承{@link BaseView}
 */
public interface IPresenter<T extends BaseView> {

    /**
     * VIEW绑定至PRESENTER范型
     *
     * @param t 绑定的VIEW
     */
    void attach(T t);

    /**
     * 移除与PRESENTER绑定的VIEW
     */
    void detach();
}
