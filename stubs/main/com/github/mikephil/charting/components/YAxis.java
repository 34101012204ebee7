// Stand-in for MPAndroidChart 2.2.x (com.github.PhilJay:MPAndroidChart, not served by Maven Central):
// a line chart's left or right value axis settings.
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {
}
