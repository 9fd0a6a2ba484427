package com.ss.union.game.sdk.common.mvp;

/**
 * MVP架构的基础类VIEW，基础UI
 *
 */
public interface BaseView {
    /**
     * 隐藏LOADING
     */
    void hideLoading();

    /**
     * 显示LOADING
     */
    void showLoading();

    /**
     * TOAST 提示文案
     *
     * @param s 提示文案
     */
    void toast(String s);

}
