/*
 * A panel with its own GridBagLayout; addComponent passes a component and its grid, fill, insets,
 * anchor and weights, with the layout and a fresh constraints object, to ImageLoader.placeInGrid.
 */
package quadazo.transfer.util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;

/**
 * A Panel with a GridBagLayout that places each component by its constraints.
 */
public class GridHelper extends Panel
{
	private final GridBagLayout layout = new GridBagLayout();

	public GridHelper()
	{
		setLayout(layout);
	}

	public void addComponent(Component comp, int gridx, int gridy, int gridwidth, int gridheight,
		int fill, Insets insets, int anchor, int weightx, int weighty)
	{
		ImageLoader.placeInGrid(this, comp, gridx, gridy, gridwidth, gridheight, fill, insets, anchor,
			weightx, weighty, layout, new GridBagConstraints());
	}
}
