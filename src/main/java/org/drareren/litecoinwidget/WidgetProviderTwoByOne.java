/*
 * Widget provider whose private helper returns the TwoByOne layout.
 */
package org.drareren.litecoinwidget;

public class WidgetProviderTwoByOne extends WidgetProvider{

	private static WidgetLayout getWidgetLayout() {
		return WidgetLayout.TwoByOne;
	}
}
