/*
 * Stand-in for the platform's badge of a toolbar item (kd.bos.entity.BadgeInfo): a count shown on the item.
 */
package kd.bos.entity;

public class BadgeInfo {
    private int count;
    private int overflowCount;
    private boolean dot;
    private String[] offset;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getOverflowCount() {
        return overflowCount;
    }

    public void setOverflowCount(int overflowCount) {
        this.overflowCount = overflowCount;
    }

    public boolean isDot() {
        return dot;
    }

    public void setDot(boolean dot) {
        this.dot = dot;
    }

    public String[] getOffset() {
        return offset;
    }

    public void setOffset(String[] offset) {
        this.offset = offset;
    }
}
