/*
 * A multi-column list whose rows are FileEntry objects. The header lays out the columns and sends
 * ColumnEvents back through onColumnEvent; the list keeps the cell rectangles and repaints the
 * inner Rows canvas. Selection is held as entry objects, not indices. Every selection change goes
 * through setSelected, which fires the ItemEvent. A vertical scrollbar and firstRow pick the first
 * row shown, and updateScrollbar keeps both within the row count. Rows paints into an offscreen
 * image and maps mouse clicks and the wheel back to row indices.
 */
package quadazo.transfer.util;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;

/**
 * A list of rows in several columns, each row with an icon. The column header
 * ({@link LocalTransferStrategy}) lays out the columns and resizes them.
 * A click selects a row, and with multiple selection toggles it; selection changes
 * fire ItemEvents whose item is the {@link FileEntry}; a double-click fires an
 * ActionEvent whose command is the row's index. remove(int) and removeAll() act on rows.
 */
public class FileList extends Panel implements ColumnListener, ItemSelectable
{
	private final LocalTransferStrategy header;
	private final Rows rows = new Rows();
	private final Scrollbar scrollbar = new Scrollbar(Scrollbar.VERTICAL);
	/**
	 * The rows in display order; an index here is the index used by getEntry, remove and the
	 * ActionEvent command.
	 */
	private final Vector entries = new Vector();
	/**
	 * Selected entries are found with contains, so two rows holding the same FileEntry object are
	 * selected together.
	 */
	private final Vector selection = new Vector();
	private final int[] justifications;
	private final Image icon;
	/**
	 * Column rectangles from the header's last layout; null until the header has laid out, when
	 * painting splits the width evenly.
	 */
	private Rectangle[] cells;
	private int visibleColumns;
	/**
	 * Index of the top visible row, kept by updateScrollbar between 0 and the row count minus the
	 * visible rows.
	 */
	private int firstRow = 0;
	private boolean multipleSelect;
	private boolean directoryMode = false;
	private ItemListener itemListener;
	private ActionListener actionListener;

	/**
	 * @param titles the column titles
	 * @param justifications each column's alignment: 0 left, 1 centre, 2 right
	 * @param widths each column's share of the width, or null for equal shares
	 * @param prototypes a typical value of each column (the header sizes the columns)
	 * @param icon the icon of rows that have none
	 * @param multipleSelect true to let several rows be selected
	 */
	public FileList(String[] titles, int[] justifications, float[] widths, Object[] prototypes, Image icon,
		boolean multipleSelect)
	{
		this.justifications = justifications;
		this.icon = icon;
		this.multipleSelect = multipleSelect;
		visibleColumns = titles.length;
		header = new LocalTransferStrategy(titles, justifications, widths);
		header.addListener(this);
		setLayout(new BorderLayout());
		add(header, BorderLayout.NORTH);
		add(rows, BorderLayout.CENTER);
		add(scrollbar, BorderLayout.EAST);
		scrollbar.addAdjustmentListener(new AdjustmentListener()
		{
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				firstRow = e.getValue();
				rows.repaint();
			}
		});
		rows.addComponentListener(new ComponentAdapter()
		{
			public void componentResized(ComponentEvent e)
			{
				updateScrollbar();
			}
		});
		// Sizes the scrollbar before any resize event arrives, while the list is still empty.
		updateScrollbar();
	}

	public synchronized void addItemListener(ItemListener l)
	{
		itemListener = AWTEventMulticaster.add(itemListener, l);
	}

	public synchronized void removeItemListener(ItemListener l)
	{
		itemListener = AWTEventMulticaster.remove(itemListener, l);
	}

	public synchronized void addActionListener(ActionListener l)
	{
		actionListener = AWTEventMulticaster.add(actionListener, l);
	}

	public synchronized void removeActionListener(ActionListener l)
	{
		actionListener = AWTEventMulticaster.remove(actionListener, l);
	}

	public void setMultipleSelect(boolean multipleSelect)
	{
		this.multipleSelect = multipleSelect;
	}

	/**
	 * In directory mode one row at a time is selected.
	 */
	public void setDirectoryMode(boolean directoryMode)
	{
		this.directoryMode = directoryMode;
	}

	public int getCount()
	{
		return entries.size();
	}

	public FileEntry getEntry(int index)
	{
		return (FileEntry) entries.elementAt(index);
	}

	public FileEntry[] getEntries()
	{
		FileEntry[] result = new FileEntry[entries.size()];
		entries.copyInto(result);
		return result;
	}

	public int[] getSelectedIndices()
	{
		// Walks the rows rather than the selection, so indices come out in row order and not in
		// the order they were selected.
		int[] indices = new int[selection.size()];
		int count = 0;
		for (int i = 0; i < entries.size(); i++)
			if (selection.contains(entries.elementAt(i)))
				indices[count++] = i;
		return Arrays.copyOf(indices, count);
	}

	public FileEntry[] getSelectedEntries()
	{
		int[] indices = getSelectedIndices();
		FileEntry[] result = new FileEntry[indices.length];
		for (int i = 0; i < indices.length; i++)
			result[i] = getEntry(indices[i]);
		return result;
	}

	public Object[] getSelectedObjects()
	{
		return getSelectedEntries();
	}

	/**
	 * Selects one row and deselects the others.
	 */
	public void setSelectedIndex(int index)
	{
		FileEntry entry = getEntry(index);
		// Works on a copy because setSelected removes from selection while the loop runs. Leaving
		// the target out keeps an already selected row from being deselected and reselected, which
		// would fire two needless events.
		Vector others = (Vector) selection.clone();
		others.removeElement(entry);
		for (int i = 0; i < others.size(); i++)
			setSelected((FileEntry) others.elementAt(i), false);
		setSelected(entry, true);
	}

	private void setSelected(FileEntry entry, boolean selected)
	{
		// Asking for the current state changes nothing and fires no event.
		if (selection.contains(entry) == selected)
			return;
		if (selected)
			selection.addElement(entry);
		else
			selection.removeElement(entry);
		rows.repaint();
		ItemListener listener = itemListener;
		if (listener != null)
			listener.itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, entry,
				selected ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
	}

	public void addEntry(FileEntry entry)
	{
		entries.addElement(entry);
		updateScrollbar();
		rows.repaint();
	}

	public void setEntries(FileEntry[] newEntries)
	{
		entries.removeAllElements();
		selection.removeAllElements();
		for (int i = 0; i < newEntries.length; i++)
			entries.addElement(newEntries[i]);
		firstRow = 0;
		updateScrollbar();
		rows.repaint();
	}

	/**
	 * Removes a row.
	 */
	public void remove(int index)
	{
		// The entry is dropped from the selection while it can still be looked up by index; no
		// deselect event is fired here.
		selection.removeElement(entries.elementAt(index));
		entries.removeElementAt(index);
		updateScrollbar();
		rows.repaint();
	}

	public void removeIndices(int[] indices)
	{
		// Removes from the highest index down so earlier removals don't shift the rest: {3, 1}
		// becomes {1, 3} and row 3 goes before row 1.
		int[] sorted = (int[]) indices.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--)
			remove(sorted[i]);
	}

	/**
	 * Removes every row.
	 */
	public void removeAll()
	{
		// Clears rows and selection without firing deselect events, and scrolls back to the top.
		setEntries(new FileEntry[0]);
	}

	public int indexOfName(String name)
	{
		// Compares first-column values and returns the first match only.
		for (int i = 0; i < entries.size(); i++)
			if (getEntry(i).getName().equals(name))
				return i;
		return -1;
	}

	/**
	 * Shows the rows' changed values.
	 */
	public void refresh()
	{
		rows.repaint();
	}

	/**
	 * Scrolls the row to the top of the list, as far as the rows allow.
	 */
	public void scrollTo(int index)
	{
		// Example: 50 rows with 10 visible and index 45 gives min(45, 40) = 40, so the last page
		// stays full; a negative result from a short list becomes 0.
		firstRow = Math.max(0, Math.min(index, entries.size() - rows.getVisibleRows()));
		updateScrollbar();
		rows.repaint();
	}

	public void setVisibleColumns(int count)
	{
		visibleColumns = count;
		header.setColumnCount(count);
		rows.repaint();
	}

	public void dispose()
	{
		header.removeListener(this);
		itemListener = null;
		actionListener = null;
	}

	public void onColumnEvent(ColumnEvent e)
	{
		switch (e.getType())
		{
			case ColumnEvent.CELLS_LAID_OUT:
				cells = e.getCells();
				rows.repaint();
				break;
			case ColumnEvent.COLUMN_RESIZED:
				rows.repaint();
				break;
			case ColumnEvent.RESIZE_STARTED:
			case ColumnEvent.DIVIDER_LINE:
				// the header draws and erases its divider in XOR mode: follow it down the rows
				Graphics g = rows.getGraphics();
				if (g != null)
				{
					// Drawing the same XOR line twice restores the pixels, so the header's
					// repeated events draw and then erase the rows' part of the divider.
					g.setXORMode(rows.getBackground() != null ? rows.getBackground() : Color.white);
					g.drawLine(e.getValue(), 0, e.getValue(), rows.getSize().height);
					g.dispose();
				}
				break;
		}
	}

	private void updateScrollbar()
	{
		// Example: row height 20 in a 190-pixel area shows 9 rows; with 5 rows firstRow is forced
		// to 0, and the maximum becomes 9, so the thumb fills the track. At least 1 keeps the
		// block increment positive before the canvas has a size.
		int visible = Math.max(1, rows.getVisibleRows());
		firstRow = Math.max(0, Math.min(firstRow, entries.size() - visible));
		scrollbar.setValues(firstRow, visible, 0, Math.max(entries.size(), visible));
		scrollbar.setBlockIncrement(visible);
	}

	// the area where the rows are drawn
	private class Rows extends Canvas
	{
		Rows()
		{
			addMouseListener(new MouseAdapter()
			{
				public void mousePressed(MouseEvent e)
				{
					// Turns the click height into a row: y 45 with 20-pixel rows and firstRow 10
					// gives row 12. A click below the last row is ignored.
					int index = firstRow + e.getY() / getRowHeight();
					if (!FileList.this.isEnabled() || index >= entries.size())
						return;
					FileEntry entry = getEntry(index);
					// A double-click adds the row to the selection without clearing others, then
					// sends its index as the command text.
					if (e.getClickCount() >= 2)
					{
						setSelected(entry, true);
						ActionListener listener = actionListener;
						if (listener != null)
							listener.actionPerformed(new ActionEvent(FileList.this, ActionEvent.ACTION_PERFORMED,
								String.valueOf(index)));
					}
					else if (multipleSelect && !directoryMode)
						setSelected(entry, !selection.contains(entry));
					else
						setSelectedIndex(index);
				}
			});
			// Three rows per wheel notch; scrollTo clamps the result to the list.
			addMouseWheelListener(e -> scrollTo(firstRow + 3 * e.getWheelRotation()));
		}

		int getRowHeight()
		{
			FontMetrics fm = getFont() != null ? getFontMetrics(getFont()) : null;
			// Font height plus 4, never below 18; 20 when there is no font yet.
			return Math.max(fm != null ? fm.getHeight() + 4 : 20, 18);
		}

		int getVisibleRows()
		{
			return getSize().height / getRowHeight();
		}

		public Dimension getPreferredSize()
		{
			return new Dimension(header.getPreferredSize().width, 8 * getRowHeight());
		}

		/**
		 * Skips the default background clear, since paint covers the whole area from its buffer;
		 * this avoids flicker.
		 */
		public void update(Graphics g)
		{
			paint(g);
		}

		public void paint(Graphics screen)
		{
			Dimension size = getSize();
			if (size.width <= 0 || size.height <= 0)
				return;
			// Everything is drawn offscreen and copied once at the end.
			Image buffer = createImage(size.width, size.height);
			Graphics g = buffer.getGraphics();
			g.setColor(getBackground());
			g.fillRect(0, 0, size.width, size.height);
			FontMetrics fm = g.getFontMetrics();
			int height = getRowHeight();
			for (int row = firstRow; row < entries.size() && (row - firstRow) * height < size.height; row++)
			{
				FileEntry entry = getEntry(row);
				int y = (row - firstRow) * height;
				boolean selected = selection.contains(entry);
				if (selected)
				{
					g.setColor(new Color(0, 0, 128));
					g.fillRect(0, y, size.width, height);
				}
				g.setColor(selected ? Color.white : getForeground());
				for (int column = 0; column < visibleColumns; column++)
				{
					// Equal shares by default, replaced by the header's cell when it has a
					// positive width.
					int x = column * size.width / visibleColumns;
					int width = size.width / visibleColumns;
					if (cells != null && column < cells.length && cells[column].width > 0)
					{
						x = cells[column].x;
						width = cells[column].width;
					}
					Graphics cell = g.create(x, y, width, height);
					int textX = 2;
					Image rowIcon = entry.getIcon() != null ? entry.getIcon() : icon;
					if (column == 0 && rowIcon != null && rowIcon.getWidth(this) > 0)
					{
						// The icon is scaled to a square one row high minus 2, and the text then
						// starts a row height further right.
						cell.drawImage(rowIcon, 2, 1, height - 2, height - 2, this);
						textX += height;
					}
					String text = entry.getTextAt(column);
					if (text != null)
					{
						int textWidth = fm.stringWidth(text);
						// Centred and right-aligned text never starts left of textX, so it can't
						// overlap the first column's icon.
						if (justifications[column] == 1)
							textX = Math.max(textX, (width - textWidth) / 2);
						else if (justifications[column] == 2)
							textX = Math.max(textX, width - textWidth - 4);
						cell.drawString(text, textX, (height + fm.getAscent() - fm.getDescent()) / 2);
					}
					cell.dispose();
				}
			}
			g.dispose();
			screen.drawImage(buffer, 0, 0, this);
		}
	}
}
