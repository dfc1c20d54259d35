/*
 * Callback that receives a web form's gathered data as one string.
 */
package com.lorbera.workflowtogo.utils;

public interface OnWebFormDataLoadedListener {
    void onWebFormDataLoaded(String result);
}
