/*
 * Pairs each widget size label with its layout resource and provider class. The two constants are
 * the only layouts defined here, and getMap resolves stored labels to them.
 */
package org.drareren.litecoinwidget;

import java.util.HashMap;

public class WidgetLayout {
    public static final WidgetLayout OneByOne =
            new WidgetLayout(R.layout.widget_layout_one_by_one, WidgetProviderOneByOne.class, "1x1");
    public static final WidgetLayout TwoByOne =
            new WidgetLayout(R.layout.widget_layout_two_by_one, WidgetProviderTwoByOne.class, "2x1");

    private int layout;
    private Class widgetProviderClass;
    private String label;

    public WidgetLayout(int layout, Class widgetProviderClass, String label) {
        this.layout = layout;
        this.widgetProviderClass = widgetProviderClass;
        this.label = label;
    }

    public Class getWidgetProviderClass() {
        return widgetProviderClass;
    }

    public String getLabel() {
        return label;
    }

    public int getLayout() {
        return layout;
    }

    /**
     * Builds a new map on every call, so a caller that edits it affects no other caller; an
     * unknown label gives null.
     */
    public static final HashMap<String, WidgetLayout> getMap() {
        HashMap<String, WidgetLayout> map = new HashMap<>();
        map.put("1x1", OneByOne);
        map.put("2x1", TwoByOne);
        return map;
    }
}
