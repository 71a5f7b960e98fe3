/*
 * Two row levels: NavListAdapter shows the first bold at 14sp and the second normal at 13sp,
 * indented.
 */
package com.galravan.zambranoremates.dominio;

public enum  NavItemType {
    FIRST_LEVEL,
    SECOND_LEVEL
}
