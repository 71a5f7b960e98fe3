/*
 * Plain data holder for one navigation row, read field by field by NavListAdapter. Its tag becomes
 * the row's view tag, and the flags decide blanking, logo and clickability. The constructor takes
 * leaveBlank before noLogo and clickable.
 */
package com.galravan.zambranoremates.dominio;

public class NavItem {
    public String tag;
    public String title;
    public int drawableId;
    public boolean clickable;
    public boolean noLogo;
    public boolean leaveBlank;
    public NavItemType navItemType;

    public NavItem(String tag, String title, int drawableId, boolean leaveBlank, boolean noLogo, boolean clickable, NavItemType navItemType) {
        this.tag = tag;
        this.title = title;
        this.drawableId = drawableId;
        this.noLogo = noLogo;
        this.leaveBlank = leaveBlank;
        this.clickable = clickable;
        this.navItemType = navItemType;
    }
}
