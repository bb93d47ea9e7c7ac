/*
 * Returns a new view id, from View.generateViewId on API 17 and later and otherwise from its own
 * counter.
 */
package com.dorvania.yicamera.util;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static int generateId() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            return View.generateViewId();
        else {
            for (; ; ) {
                final int result = nextId.get();
                int newValue = result + 1;
                // Wraps past 0x00FFFFFF back to 1, so the ids stay within 1 to 0x00FFFFFF.
                if (newValue > 0x00FFFFFF) newValue = 1;
                // If another thread changed the counter in between, compareAndSet fails and the
                // loop retries with the fresh value.
                if (nextId.compareAndSet(result, newValue)) return result;
            }
        }
    }
}
