package com.zaltedor.antivirus.security.android.base;

/**
 * Base contract over Presenters.
 */
public interface BasePresenter {

}
