/*
 * Callback that receives the adapter position of a tapped list item.
 */
package com.velvatia.blurimage.listenners;

public interface OnItemToolClickListener {
    void onClick(int position);
}
