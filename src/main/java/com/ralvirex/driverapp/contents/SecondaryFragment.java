/*
 * Abstract base for secondary content fragments, adding nothing to FragmentContent.
 */
package com.ralvirex.driverapp.contents;

import com.ralvirex.driverapp.interfaces.FragmentContent;

public abstract class SecondaryFragment extends FragmentContent {
}
