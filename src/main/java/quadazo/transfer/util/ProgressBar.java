package quadazo.transfer.util;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A bar that fills the share of its value in its maximum.
 */
public class ProgressBar extends Canvas
{
	private final int width;
	private final int height;
	private int value;
	private int maximum;

	/**
	 * @param width preferred width, or 0 for the default
	 * @param height preferred height, or 0 for the default
	 * @param value the starting value
	 * @param maximum the value of a full bar
	 */
	public ProgressBar(int width, int height, int value, int maximum)
	{
		this.width = width;
		this.height = height;
		this.value = value;
		this.maximum = maximum;
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		this.value = value;
		repaint();
	}

	public int getMaximum()
	{
		return maximum;
	}

	public void setMaximum(int maximum)
	{
		this.maximum = maximum;
		repaint();
	}

	public void reset()
	{
		setValue(0);
	}

	/**
	 * @return the value over the maximum, between 0 and 1
	 */
	public double getFraction()
	{
		// A maximum of zero or less gives an empty bar instead of dividing by zero.
		if (maximum <= 0)
			return 0;
		// Examples: 30 of 120 gives 0.25, 150 of 100 gives 1, and -5 gives 0.
		return Math.max(0, Math.min(1, (double) value / maximum));
	}

	public Dimension getPreferredSize()
	{
		// Defaults to 200x16.
		return new Dimension(width > 0 ? width : 200, height > 0 ? height : 16);
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public void paint(Graphics g)
	{
		Dimension size = getSize();
		g.setColor(Color.white);
		// Leaves the last row and column for the border drawn below.
		g.fillRect(0, 0, size.width - 1, size.height - 1);
		g.setColor(Color.blue);
		// Fills inside the border. A width of 202 at 0.25 fills 50 pixels.
		g.fillRect(1, 1, (int) ((size.width - 2) * getFraction()), size.height - 2);
		g.setColor(Color.gray);
		g.drawRect(0, 0, size.width - 1, size.height - 1);
	}
}
