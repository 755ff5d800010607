/*
 * Stand-in for one item of the platform's combo (drop-down) field: the stored value and its display name.
 */
package kd.bos.entity.property;

public class ComboItem {
    private final String value;
    private final String name;

    public ComboItem(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return value + "=" + name;
    }
}
