// Stand-in for androidx.percentlayout (served only by Google's own repository): the percent size
// info a PercentRelativeLayout child carries.
package androidx.percentlayout.widget;

public class PercentLayoutHelper {

    public static class PercentLayoutInfo {
        /** Width as a fraction of the parent's width (0.5 is half); below 0 means not set. */
        public float widthPercent = -1f;
        /** Height as a fraction of the parent's height; below 0 means not set. */
        public float heightPercent = -1f;
    }
}
