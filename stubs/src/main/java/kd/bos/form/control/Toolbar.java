/*
 * Stand-in for the platform's toolbar control (kd.bos.form.control.Toolbar): setting an item's badge is recorded.
 */
package kd.bos.form.control;

import kd.bos.entity.BadgeInfo;

public class Toolbar extends Control {

    public Toolbar(String key) {
        super(key);
    }

    public void setBadgeInfo(String itemKey, BadgeInfo badge) {
        record("badge", "item", itemKey, "count", badge.getCount(), "overflowCount", badge.getOverflowCount(),
                "dot", badge.isDot(), "offset", badge.getOffset());
    }
}
