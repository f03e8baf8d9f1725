/*
 * Lazily created single instance around an untyped list. getItem passes an in-range item to
 * ItemUtils.process and returns null in every case, and size reports the list length.
 */
package app.ble;

import util.ItemUtils;

import java.util.ArrayList;

 class PendingQueue {
    static PendingQueue instance;
    public volatile ArrayList items = new ArrayList<>();
    int count = 0;

    public static PendingQueue getInstance() {
        if (instance == null) {
            instance = new PendingQueue();
        }
        return instance;
    }

    public AbstractStub getItem(int index) {
        if ((index >= 0) && (index < items.size())) {
            ItemUtils.process(items.get(index));
        }
        return null;
    }

    public int size() {
        return items.size();
    }
}
