/*
 * A canvas push button that draws a bevelled box holding an optional image and then an optional
 * label. The mouse listener moves it between raised and pressed. Releasing the mouse inside the
 * button after pressing it fires one ActionEvent, with the label as its command, to the listeners
 * chained through AWTEventMulticaster. A disabled button takes no presses. An inactive button also
 * takes no presses and is drawn sunken, as if held down.
 */
package quadazo.transfer.util;

import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A push button that draws an optional image and an optional label.
 * An inactive button (see {@link #setActive(boolean)}) is drawn pressed in and
 * can't be pressed, so that two buttons can act as a toggle.
 */
public class ActionButton extends Canvas
{
	private static final int PADDING = 4;

	private final Image image;
	private final String label;
	private boolean active = true;
	private boolean pressed = false;
	private ActionListener actionListener;

	public ActionButton(Image image)
	{
		this(image, null);
	}

	public ActionButton(Image image, String label)
	{
		this.image = image;
		this.label = label;
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				// A press counts only while the button is both enabled and active, so an inactive
				// half of a toggle pair can't be pressed again.
				if (isEnabled() && active)
					setPressed(true);
			}

			public void mouseExited(MouseEvent e)
			{
				setPressed(false);
			}

			public void mouseReleased(MouseEvent e)
			{
				// The action fires only if the press began on this button and the release lands
				// inside its bounds, so dragging off before letting go cancels it.
				if (pressed && contains(e.getX(), e.getY()))
				{
					setPressed(false);
					fireAction();
				}
				setPressed(false);
			}
		});
	}

	private void setPressed(boolean pressed)
	{
		// Repaints only on a real change, so the repeated calls from exit and release cost
		// nothing.
		if (this.pressed != pressed)
		{
			this.pressed = pressed;
			repaint();
		}
	}

	private void fireAction()
	{
		// Reads the listener chain once into a local, so a concurrent remove can't null it between
		// the check and the call.
		ActionListener listener = actionListener;
		if (listener != null && isEnabled() && active)
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, label));
	}

	public synchronized void addActionListener(ActionListener l)
	{
		actionListener = AWTEventMulticaster.add(actionListener, l);
	}

	public synchronized void removeActionListener(ActionListener l)
	{
		actionListener = AWTEventMulticaster.remove(actionListener, l);
	}

	public String getLabel()
	{
		return label;
	}

	public void setActive(boolean active)
	{
		this.active = active;
		repaint();
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		repaint();
	}

	public Dimension getMinimumSize()
	{
		int width = 0;
		int height = 0;
		if (image != null)
		{
			width = Math.max(image.getWidth(this), 0);
			height = Math.max(image.getHeight(this), 0);
		}
		FontMetrics fm = getFont() != null ? getFontMetrics(getFont()) : null;
		if (fm != null)
		{
			if (label != null && label.length() > 0)
				width += (width > 0 ? PADDING : 0) + fm.stringWidth(label);
			height = Math.max(height, fm.getHeight());
		}
		// Example: a 20x20 image, a label 30 wide and a font 14 high give width 20+4+30=54 and
		// height 20, so the size is 70x28. With no image or label both sides fall back to 16,
		// giving 32x24.
		return new Dimension(Math.max(width, 16) + 4 * PADDING, Math.max(height, 16) + 2 * PADDING);
	}

	public Dimension getPreferredSize()
	{
		return getMinimumSize();
	}

	public void paint(Graphics g)
	{
		Dimension size = getSize();
		// Pressed and inactive buttons share the sunken look: the light and dark edges swap.
		boolean down = pressed || !active;
		g.setColor(getBackground() != null ? getBackground() : Color.lightGray);
		g.fillRect(0, 0, size.width, size.height);
		g.setColor(down ? Color.darkGray : Color.white);
		g.drawLine(0, 0, size.width - 1, 0);
		g.drawLine(0, 0, 0, size.height - 1);
		g.setColor(down ? Color.white : Color.darkGray);
		g.drawLine(size.width - 1, 0, size.width - 1, size.height - 1);
		g.drawLine(0, size.height - 1, size.width - 1, size.height - 1);

		// Content moves one pixel right and down when sunken, so it looks pushed in.
		int shift = down ? 1 : 0;
		int x = 2 * PADDING + shift;
		if (image != null && image.getWidth(this) > 0)
		{
			g.drawImage(image, x, (size.height - image.getHeight(this)) / 2 + shift, this);
			x += image.getWidth(this) + PADDING;
		}
		if (label != null && label.length() > 0)
		{
			FontMetrics fm = g.getFontMetrics();
			g.setColor(isEnabled() ? Color.black : Color.gray);
			// Centres the text's ascent-minus-descent span vertically, to place the baseline.
			g.drawString(label, x, (size.height + fm.getAscent() - fm.getDescent()) / 2 + shift);
		}
	}
}
