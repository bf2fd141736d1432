/*
 * Draws a row of column header cells on a canvas, lets the user click a cell or drag the divider
 * between two cells to resize them, and reports both through ColumnEvent objects sent to
 * registered ColumnListeners. Cell rectangles are recomputed from the width ratios whenever the
 * size, font or column count changes. A press near a divider starts a resize: a Graphics in XOR
 * mode is taken, mouseDragged moves a guide line through moveDivider, and mouseReleased commits
 * the new ratios with commitResize and disposes that Graphics. The mouse handlers read the frame
 * and fontMetrics fields, which addNotify sets, so the canvas has to be added to a displayed
 * container first.
 */
package quadazo.transfer.util;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

public class LocalTransferStrategy extends Canvas implements MouseListener,
		MouseMotionListener {
	/**
	 * X of the XOR guide line currently on screen, or -1 when none is drawn.
	 */
	public int resizeX;
	public int columnCount;
	public String[] labels;
	/**
	 * Fraction of bounds.width given to each column; the values drive updateCellBounds and are
	 * rewritten by commitResize.
	 */
	public float[] widthRatios;
	public Rectangle[] cells;
	public Rectangle bounds;
	public FontMetrics fontMetrics;
	public int[] alignments;
	public boolean dragging = false;
	public boolean pressed = false;
	/**
	 * Cell under an ongoing press, or -1; paintCell draws this cell sunken.
	 */
	public int pressedIndex = -1;
	public boolean resizing = false;
	/**
	 * Left-hand column of the divider being dragged, or -1 outside a resize.
	 */
	public int resizeIndex = -1;
	/**
	 * Nearest enclosing Panel or Frame, whose cursor is switched over dividers.
	 */
	public Container frame;

	/**
	 * Held only between the press and release of a resize.
	 */
	public Graphics graphics;

	/**
	 * a_widthRatios may be null for equal widths; otherwise it needs at least one entry per label.
	 */
	public LocalTransferStrategy(String[] a_labels, int[] a_align, float[] a_widthRatios) {
		labels = a_labels;
		alignments = a_align;
		graphics = null;
		resizeX = -1;
		columnCount = a_labels.length;
		widthRatios = new float[columnCount];
		cells = new Rectangle[columnCount];
		bounds = new Rectangle();
		for (int i = 0; i < columnCount; i++) {
			if (a_widthRatios == null) {
				widthRatios[i] = (float) (1.0 / columnCount);
			} else {
				widthRatios[i] = a_widthRatios[i];
			}
			cells[i] = new Rectangle();
		}
		setBackground(Color.lightGray);
		setForeground(Color.black);
		listeners = new Vector();
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public void addNotify() {
		super.addNotify();
		fontMetrics = getFontMetrics(getFont());
		updateCellBounds();
		// the cursor is changed on the nearest enclosing Panel or Frame
		Container parent;
		for (parent = getParent(); !(parent instanceof Panel)
				&& !(parent instanceof Frame); parent = parent.getParent()) {
		}
		frame = parent;
	}

	private Vector listeners;

	public synchronized void addListener(ColumnListener l) {
		listeners.addElement(l);
	}

	protected void fireEvent(ColumnEvent e) {
		// Iterates a copy, so a listener may add or remove listeners while the event is
		// dispatched.
		Vector targets = (Vector) listeners.clone();
		for (int i = 0; i < targets.size(); i++) {
			ColumnListener target = (ColumnListener) targets.elementAt(i);
			target.onColumnEvent(e);
		}
	}

	public Rectangle[] getCells() {
		// The array is copied but the Rectangles are shared with this header.
		return (Rectangle[]) cells.clone();
	}

	/**
	 * Returns the index of the cell whose right edge lies within 2 pixels of x, e.g. an edge at
	 * 100 matches x from 98 to 102; the last cell's right edge is never a divider.
	 */
	public int findDivider(int x, int y) {
		if (!contains(x, y)) {
			return -1;
		}
		for (int i = 0; i < columnCount - 1; i++) {
			if (Math.abs(cells[i].x + cells[i].width - x) < 3) {
				return i;
			}
		}
		return -1;
	}

	public int findCellAt(int px, int py) {
		if (!contains(px, py)) {
			return -1;
		}
		for (int i = 0; i < columnCount; i++) {
			if (cells[i].contains(px, py)) {
				return i;
			}
		}
		return -1;
	}

	public Dimension getMinimumSize() {
		if (fontMetrics == null) {
			return new Dimension(40, 20);
		}
		// Room for 20 'a' characters per column; an empty first label collapses the header to 1
		// pixel high.
		int width = fontMetrics.charWidth('a') * 20 * columnCount;
		int height = fontMetrics.getHeight() + 5;
		if (labels[0].equals("")) {
			return new Dimension(width, 1);
		}
		return new Dimension(width, height);
	}

	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		// While a cell is pressed, dragging only tracks whether the pointer is still over that
		// cell, so the sunken look follows the pointer.
		if (pressed) {
			if (findCellAt(x, y) == pressedIndex) {
				if (!dragging) {
					dragging = true;
					repaint();
				}
			} else if (dragging) {
				dragging = false;
				repaint();
			}
		} else if (resizing) {
			moveDivider(x);
		}
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
		// Leaving the canvas mid-resize keeps the resize cursor until release.
		if (!resizing && cursorChanged) {
			cursorChanged = false;
			frame.setCursor(savedCursor);
		}
	}

	public void mouseMoved(MouseEvent e) {

		int index = findDivider(e.getX(), e.getY());
		if (index != -1) {
			if (!cursorChanged) {
				cursorChanged = true;
				// The cursor is saved once per entry into a divider zone, so restoring always
				// brings back the cursor in place before it.
				savedCursor = frame.getCursor();
				frame.setCursor(Cursor
						.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			}
		} else if (cursorChanged) {
			cursorChanged = false;
			frame.setCursor(savedCursor);
		}
	}

	public boolean cursorChanged = false;
	public Cursor savedCursor;

	public void mousePressed(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		int index = findDivider(x, y);

			if (index != -1) {
			resizeIndex = index;
			resizing = true;
			// the divider line is drawn in XOR mode so drawing it again erases it
			graphics = getGraphics();
			graphics.setColor(getForeground());
			graphics.setXORMode(getBackground());
			ColumnEvent event = new ColumnEvent(this);
			event.setType(ColumnEvent.RESIZE_STARTED);
			event.setValue(x);
			fireEvent(event);
			graphics.drawLine(x, 0, x, getSize().height);
			resizeX = x;
			repaint();
		}

		// An identity check against the predefined resize cursor; while it shows, the press is
		// taken as a divider press and no cell is pressed.
		if (frame.getCursor() == Cursor
				.getPredefinedCursor(Cursor.E_RESIZE_CURSOR)) {
			return;
		}
		index = findCellAt(x, y);
		if (index != -1) {
			pressedIndex = index;
			dragging = true;
			pressed = true;
			repaint();
		}
	}

	public void mouseReleased(MouseEvent e) {
		int x = e.getX();
		int cellIndex = findCellAt(x, e.getY());
		// A click is reported only when press and release land on the same cell.
		if (pressed && cellIndex == pressedIndex) {
			ColumnEvent event = new ColumnEvent(this);
			event.setType(ColumnEvent.CELL_CLICKED);
			event.setValue(cellIndex);
			fireEvent(event);
		} else if (resizing) {
			// Must run before resizeIndex is reset below, as commitResize reads that field.
			commitResize(resizeIndex, x);
			ColumnEvent event = new ColumnEvent(this);
			event.setType(ColumnEvent.DIVIDER_LINE);
			event.setValue(resizeX);
			fireEvent(event);
			// Redrawing at resizeX in XOR mode erases the guide line.
			graphics.drawLine(resizeX, 0, resizeX, getSize().height);
			graphics.dispose();
			resizeX = -1;
			frame.setCursor(savedCursor);
			cursorChanged = false;
		}
		dragging = false;
		pressed = false;
		pressedIndex = -1;
		resizeIndex = -1;
		resizing = false;
		repaint();
	}

	public void paint(Graphics g) {
		for (int i = 0; i < columnCount; i++) {
			paintCell(g, i);
		}
	}

	private void paintCell(Graphics g, int index) {
		// When ImageLoader.inverted is set, bevel colors are swapped, the dark bevel is left out
		// and no caption is drawn.
		boolean flag = ImageLoader.inverted;
		int x = cells[index].x;
		int y = cells[index].y;
		int w = cells[index].width;
		int h = cells[index].height;
		int bevelThickness = 1;
		Color brightBevelColor;
		Color darkBevelColor;
		// A pressed cell swaps its bevel colors to look sunken, and its caption is moved one pixel
		// right and down.
		if (index == pressedIndex) {
			brightBevelColor = Color.black;
			darkBevelColor = Color.white;
		} else {
			brightBevelColor = Color.white;
			darkBevelColor = Color.black;
			if (flag) {
				brightBevelColor = Color.black;
				darkBevelColor = Color.white;
			}
		}
		g.setColor(brightBevelColor);
		for (int i = 0; i < bevelThickness; i++) {
			g.drawLine(x + i, y + i, x + w - i, y + i);
			g.drawLine(x + i, y + i, x + i, y + h - i);
		}

		g.setColor(darkBevelColor);
		for (int i = 0; i < bevelThickness; i++) {
			if (!flag) {
				g.drawLine(x + w - i, y + h - i, x + w - i, y + i);
				g.drawLine(x + w - i, y + h - i, x + i, y + h - i);
			}
		}

		String captionText = labels[index];
		int captionWidth = cells[index].width;
		int captionX = 2 + x;
		// Baseline set half an ascent below the cell's vertical middle, which centers the text
		// roughly.
		int captionY = y + h / 2 + fontMetrics.getAscent() / 2;
		if (flag) {
			return;
		}
		if (index == pressedIndex) {
			captionX++;
			captionY++;
		}
		g.setColor(getForeground());
		drawCellText(captionText, g, fontMetrics, captionX, captionY,
				captionWidth, index);
	}

	private void drawCellText(String captionText, Graphics g,
			FontMetrics metrics, int captionX, int captionY,
			int captionWidth, int index) {
		// Text that does not fit loses trailing characters until it does; if more than three
		// remain, the last three are replaced by a fixed suffix.
		int sw = metrics.stringWidth(captionText);
		if (sw >= captionWidth) {
			while (sw > captionWidth) {
				captionText = captionText.substring(0, captionText.length() - 1);
				sw = metrics.stringWidth(captionText);
			}
			if (captionText.length() > 3) {
				captionText = captionText.substring(0, captionText.length() - 3)
						+ unscramble("");
			}
		}

		// Alignment 0 is left, 1 centered (width 100, text 40 gives an offset of 30), 2 right with
		// a 5-pixel inset; any other value draws nothing.
		switch (alignments[index]) {
		case 0:
			g.drawString(captionText, captionX + 1, captionY);
			break;
		case 1:
			g.drawString(captionText, captionX
					+ ((captionWidth - sw) / 2), captionY);
			break;
		case 2:
			g.drawString(captionText, captionX
					+ (captionWidth - sw) - 4 - 1, captionY);
			break;
		}
	}

	private void updateCellBounds() {
		// Skipped until the canvas has a real size, so layout waits for setBounds.
		if (columnCount <= 0 || getSize().height <= 0 || getSize().width <= 0) {
			return;
		}
		bounds.x = 0;
		bounds.y = 0;
		// Widths are one less than the canvas so the right and bottom bevel lines stay visible.
		bounds.width = getSize().width - 1;
		bounds.height = getSize().height - 1;
		int x = bounds.x;
		for (int i = 0; i < columnCount; i++) {
			cells[i].x = x;
			cells[i].y = bounds.y;
			cells[i].width = (int) (bounds.width * widthRatios[i]);
			cells[i].height = bounds.height;
			// Each cell is followed by a 1-pixel gap. With width 301 and three ratios of 1/3:
			// bounds.width 300, cells at 0, 101 and 202, each 100 wide; x reaches 303 > 300, so
			// the last width shrinks to 98.
			x += cells[i].width + 1;
			if (i == columnCount - 1 && x > bounds.width) {
				cells[i].width = bounds.width - cells[i].x;
			}
		}
		ColumnEvent e = new ColumnEvent(this);
		e.setType(ColumnEvent.CELLS_LAID_OUT);
		e.setCells((Rectangle[]) cells.clone());
		fireEvent(e);

	}

	public synchronized void removeListener(ColumnListener l) {
		if (listeners.contains(l)) {
			listeners.removeElement(l);
		}
	}

	public void moveDivider(int x) {
		// The line is clamped between 1 pixel right of the left cell's start and 1 pixel left of
		// the right cell's end; with cells at 0 and 101, each 100 wide, x=250 is drawn at 200.
		int bx = cells[resizeIndex].x + 1;
		int ex = cells[resizeIndex + 1].x + cells[resizeIndex + 1].width - 1;
		// The previous line is redrawn first so XOR mode erases it before the new one is drawn.
		if (resizeX != -1) {
			ColumnEvent e = new ColumnEvent(this);
			e.setType(ColumnEvent.DIVIDER_LINE);
			e.setValue(resizeX);
			fireEvent(e);
			graphics.drawLine(resizeX, 0, resizeX, getSize().height);
		}
		if (x > bx && x < ex) {
			ColumnEvent e = new ColumnEvent(this);
			e.setType(ColumnEvent.DIVIDER_LINE);
			e.setValue(x);
			fireEvent(e);
			graphics.drawLine(x, 0, x, getSize().height);
			resizeX = x;
		} else if (x <= bx) {
			ColumnEvent e = new ColumnEvent(this);
			e.setType(ColumnEvent.DIVIDER_LINE);
			e.setValue(bx);
			fireEvent(e);
			graphics.drawLine(bx, 0, bx, getSize().height);
			resizeX = bx;
		} else if (x >= ex) {
			ColumnEvent e = new ColumnEvent(this);
			e.setType(ColumnEvent.DIVIDER_LINE);
			e.setValue(ex);
			fireEvent(e);
			graphics.drawLine(ex, 0, ex, getSize().height);
			resizeX = ex;
		}
	}

	/**
	 * Works on resizeIndex rather than index. With cells at 0 and 101, each 100 wide, bounds.width
	 * 300 and x=150: the left width is 150 (ratio 0.5), the right 101+100-150 = 51 (ratio 0.17).
	 */
	public void commitResize(int index, int x) {
		if (x < cells[resizeIndex].x + 1) {
			x = cells[resizeIndex].x + 1;
		} else if (x > cells[resizeIndex + 1].x
				+ cells[resizeIndex + 1].width) {
			x = cells[resizeIndex + 1].x + cells[resizeIndex + 1].width
					- 2;
		}
		int width1 = x - cells[resizeIndex].x;
		// Only the two cells beside the divider change; the other ratios are kept.
		widthRatios[resizeIndex] = (float) width1 / bounds.width;

		int width2 = cells[resizeIndex + 1].x - x
				+ cells[resizeIndex + 1].width;
		widthRatios[resizeIndex + 1] = (float) width2 / bounds.width;
		updateCellBounds();
		repaint();
		ColumnEvent e = new ColumnEvent(this);
		e.setType(ColumnEvent.COLUMN_RESIZED);
		e.setValue(resizeIndex);
		fireEvent(e);
	}

	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		// Every resize of the canvas redoes the cell layout.
		updateCellBounds();
	}

	public void setFont(Font font) {
		super.setFont(font);
		fontMetrics = getFontMetrics(getFont());
		updateCellBounds();
	}

	public void setLabels(String[] newLabels) {
		labels = newLabels;
		repaint();
	}

	public void setColumnCount(int newColCount) {
		// Reuses the arrays sized in the constructor and resets every column to an equal share.
		columnCount = newColCount;
		for (int i = 0; i < columnCount; i++) {
			widthRatios[i] = (float) (1.0 / columnCount);
			cells[i] = new Rectangle();
		}
		updateCellBounds();
		repaint();
	}

    // reverses the XOR scrambling of string constants
    private static String unscramble(String s) {
    	char[] ac = s.toCharArray();
    	int h = ac.length;
    	for (int i = 0; i < h; i++) {
    		int j = i;
    		char c = ac[j];
    		int k = 0;
    		switch (i % 5) {
    		case 0:
    			k = 71;
    			break;
    		case 1:
    			k = 104;
    			break;
    		case 2:
    			k = 112;
    			break;
    		case 3:
    			k = 68;
    			break;
    		default:
    			k = 28;
    			break;
    		}
    		ac[j] = (char) (c ^ k);
    	}
    	return new String(ac);
	}


}
