/*
 * Listener that receives loaded pages as byte arrays keyed by integer in a SparseArray.
 */
package com.selbevan.callbacks;

import android.util.SparseArray;

public interface PagesListener {
    void onPagesLoaded(SparseArray<byte[]> pages);
}
