/*
 * Holds the three view colours (background, selection, pick) and copies them to and from the
 * preferences; load reads each TypedProp into a Color, and store writes each back as a 24-bit RGB
 * integer.
 */
package merlin.mv;

import java.awt.Color;

import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;

/**
 * The display colours of the views, kept in the preferences as RGB values.
 */
public class MerlinColors
{
	public static final TypedProp<Integer> BACKGROUND_PROP = new TypedProp<>("MerlinColors.BACKGROUND", Integer.class, 0xFFFFFF);
	public static final TypedProp<Integer> SELECTION_PROP = new TypedProp<>("MerlinColors.SELECTION", Integer.class, 0xFFCC00);
	public static final TypedProp<Integer> PICK_PROP = new TypedProp<>("MerlinColors.PICK", Integer.class, 0xFF0000);

	public Color background = new Color(BACKGROUND_PROP.defVal);
	public Color selection = new Color(SELECTION_PROP.defVal);
	public Color pick = new Color(PICK_PROP.defVal);

	public void load(TeciProps props)
	{
		background = new Color(props.get(BACKGROUND_PROP));
		selection = new Color(props.get(SELECTION_PROP));
		pick = new Color(props.get(PICK_PROP));
	}

	public void store(TeciProps props)
	{
		// getRGB puts the alpha in the top byte (white gives 0xFFFFFFFF); the mask keeps 0xFFFFFF,
		// the same form as the defaults.
		props.set(BACKGROUND_PROP, background.getRGB() & 0xFFFFFF);
		props.set(SELECTION_PROP, selection.getRGB() & 0xFFFFFF);
		props.set(PICK_PROP, pick.getRGB() & 0xFFFFFF);
	}
}
