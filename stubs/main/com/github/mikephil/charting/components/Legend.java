// Stand-in for MPAndroidChart 2.2.x (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// a chart's legend settings.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
