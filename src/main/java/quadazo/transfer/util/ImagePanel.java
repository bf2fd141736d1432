/*
 * A canvas that draws one image at its top left corner, sized to the image; an unknown width or
 * height (-1 while loading) counts as 0.
 */
package quadazo.transfer.util;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Shows one image.
 */
public class ImagePanel extends Canvas
{
	private final Image image;

	public ImagePanel(Image image)
	{
		this.image = image;
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(Math.max(image.getWidth(this), 0), Math.max(image.getHeight(this), 0));
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public void paint(Graphics g)
	{
		g.drawImage(image, 0, 0, this);
	}
}
