package jp.ac.valvivex.cs.se.historef.group;

import jp.ac.valvivex.cs.se.historef.change.Group;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Static class for utilities of group.
 *
 */
public class Groups {

	private static final int[] COLOR_NUMBERS = new int[] {
		SWT.COLOR_RED,
		SWT.COLOR_BLUE,
		
		SWT.COLOR_YELLOW,
		SWT.COLOR_CYAN,
		
		SWT.COLOR_GREEN,
		SWT.COLOR_MAGENTA,
	};
	
	private static final Color[] PRESET_COLORS = new Color[COLOR_NUMBERS.length];
	
	private static final Color[] COLORS = new Color[6];

	static {
		// Display.getCurrent() is null off the SWT UI thread, so this class must first be loaded
		// on that thread.
		for (int i = 0; i < COLOR_NUMBERS.length; ++i)
			PRESET_COLORS[i] = Display.getCurrent().getSystemColor(COLOR_NUMBERS[i]);
		COLORS[0] = new Color(Display.getDefault(), 255, 193, 193);
		COLORS[1] = new Color(Display.getDefault(), 187, 255, 255);
		COLORS[2] = new Color(Display.getDefault(), 255, 255, 0);
		COLORS[3] = new Color(Display.getDefault(), 193, 255, 193);
		COLORS[4] = new Color(Display.getDefault(), 255, 193, 255);
		COLORS[5] = new Color(Display.getDefault(), 193, 193, 255);
	}
	
	/**
	 * Returns the color of group.
	 * 
	 * @param group group object
	 * @return color
	 */
	public static Color getColor(final Group group) {
		// A null group yields null, the same as an id with no color.
		return group != null ? getColor(group.getId()) : null;
	}
	
	/**
	 * Returns the color of group.
	 * 
	 * @param id ID of group
	 * @return color
	 */
	public static Color getColor(final int id) {
		// Ids start at 1, so id 1 maps to COLORS[0] and id 6 to COLORS[5]; id 7 or higher returns
		// null.
		final int index = id - 1;
		return index < COLORS.length ? COLORS[index] : null;
	}
}
