/*
 * Smooths RSSI for each address over a window whose size is the length of weights. weights starts
 * null and must be assigned before smoothRssi, which reads its length. isReady only reports the
 * flag.
 */
package app.ble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class RssiSmoother {
    HashMap histories = new HashMap();
    boolean ready;
    float[] weights;

    public RssiSmoother() {
        this.ready = false;
        this.weights = null;
    }

    Boolean isReady() {
        return this.ready;
    }

    // Keeps one sample per weight, then returns the weighted sum of the samples sorted descending.
    int smoothRssi(String addr, int newRssi) {
        if (addr == null) {
            return newRssi;
        } else {
            if (!this.histories.containsKey(addr)) {
                ArrayList<Integer> hist = new ArrayList();
                this.histories.put(addr, hist);
            }

            ArrayList<Integer> hist = (ArrayList)this.histories.get(addr);
            hist.add(newRssi);

            while(hist.size() > this.weights.length) {
                hist.remove(0);
            }

            // On the first call for an address, the window is padded with copies of that one
            // sample.
            while(hist.size() < this.weights.length) {
                hist.add(newRssi);
            }

            ArrayList<Integer> sorted = (ArrayList)hist.clone();
            // Because the sort is descending, weights[0] pairs with the strongest sample, not the
            // newest.
            Collections.sort(sorted, new Comparator() {
                public int compareDescending(Integer a, Integer b) {
                    return b.compareTo(a);
                }

                @Override
                public int compare(Object obj, Object obj2) {
                    return this.compareDescending((Integer)obj, (Integer)obj2);
                }
            });
            float sum = 0.0F;

            for(int i = 0; i < sorted.size(); ++i) {
                sum += (float)(Integer)sorted.get(i) * this.weights[i];
            }

            // Example: with weights 0.5, 0.3, 0.2 and samples -60, -70, -65, the sorted order -60,
            // -65, -70 gives -63.5; adding 0.5 gives -63.0, returned as -63. The cast truncates
            // toward zero, so a sum of -63.2 returns -62.
            return (int)(sum + 0.5F);
        }
    }
}
