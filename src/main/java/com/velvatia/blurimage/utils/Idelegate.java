/*
 * Generic callback that takes a data object and an int command code.
 */
package com.velvatia.blurimage.utils;

public interface Idelegate {
    void callBack(Object data,int cmd);
}
