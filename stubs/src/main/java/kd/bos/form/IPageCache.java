/*
 * Stand-in for the platform's page cache (kd.bos.form.IPageCache): string values kept for one page.
 */
package kd.bos.form;

public interface IPageCache {

    /** The value, or null when none is kept. */
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
