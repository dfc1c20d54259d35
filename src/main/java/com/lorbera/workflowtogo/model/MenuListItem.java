/*
 * Pairs an icon resource id with a title for one menu entry.
 */
package com.lorbera.workflowtogo.model;

public class MenuListItem {
    public int mIconRes;
    public String mTitle;
    public MenuListItem(int iconRes, String title){
        mIconRes = iconRes;
        mTitle = title;
    }
}
