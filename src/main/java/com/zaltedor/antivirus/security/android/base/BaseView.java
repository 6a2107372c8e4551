package com.zaltedor.antivirus.security.android.base;

/**
 * Base contract for android views bound to a presenter.
 */
public interface BaseView<T extends BasePresenter> {
}
