/*
 * Static, mutable layout numbers read by the menu screen for font style, logo, gallery title and
 * text-box sizes.
 */
package unnamed;

public final class LayoutConstants {

	public static int fontStyle = 1;
	public static short titleY = 119;
	public static short logoOffsetY = -10;
	public static short textHeight = 120;
	public static short textWidth = 122;
	public static short recordsHeight = 40;
	public static byte stepSize = 1;
}
