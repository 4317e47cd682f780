/*
 * Widget provider whose private helper returns the OneByOne layout.
 */
package org.drareren.litecoinwidget;

public class WidgetProviderOneByOne extends WidgetProvider {
	
	private static WidgetLayout getWidgetLayout() {
		return WidgetLayout.OneByOne;
	}
}
