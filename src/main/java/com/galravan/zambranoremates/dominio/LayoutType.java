/*
 * Names two layout choices: a plain list or a staggered view.
 */
package com.galravan.zambranoremates.dominio;

public enum  LayoutType {
    LIST_VIEW,
    STAGGERED_VIEW
}
