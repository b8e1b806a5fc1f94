// Stand-in for the host platform: per-property biz-changed flags of a data entity.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }

    public void clearBizChanged() {
        bizChanged.clear();
    }
}
