/*
 * Plain mutable record for one colour slot, holding red, green, blue and white channel bytes plus
 * grouping, ordering, label and flag fields that callers read and write directly.
 */
package app.lamp.ui;

public final class ColorSlot {
    public boolean enabled;
    public int groupId;
    public int key;
    public int level;
    public String label;
    public int order;
    public byte red;
    public byte green;
    public byte blue;
    public byte white;
    public boolean selected;

    /**
     * Defaults are an empty label, zero ids and channels, both flags false and level 255.
     */
    public ColorSlot() {
        label = "";
        groupId = 0;
        order = 0;
        key = 0xc8c8c8c8;
        selected = false;
        red = 0;
        green = 0;
        blue = 0;
        white = 0;
        enabled = false;
        level = 255;
    }
}
