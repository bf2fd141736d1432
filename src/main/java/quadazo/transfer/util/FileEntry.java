package quadazo.transfer.util;

import java.awt.Image;
import java.util.Vector;

/**
 * One row of a {@link FileList}: a value and a text shown for each column, and an icon.
 */
public class FileEntry
{
	private final String[] values;
	private final String[] texts;
	private final Image icon;

	/**
	 * @param cells the value of each column, shown as it is
	 * @param icon the row's icon, or null
	 */
	public FileEntry(String[] cells, Image icon)
	{
		// Two separate clones, so changing a value leaves the shown text alone, and the caller's
		// array is never touched.
		this.values = (String[]) cells.clone();
		this.texts = (String[]) cells.clone();
		this.icon = icon;
	}

	/**
	 * @param row for each column a String[2]: the value and the text shown
	 * @param icon the row's icon, or null
	 */
	public FileEntry(Vector row, Image icon)
	{
		// Each element must be a String[] with at least two entries.
		values = new String[row.size()];
		texts = new String[row.size()];
		for (int i = 0; i < values.length; i++)
		{
			String[] cell = (String[]) row.elementAt(i);
			values[i] = cell[0];
			texts[i] = cell[1];
		}
		this.icon = icon;
	}

	/**
	 * @return the value of the first column
	 */
	public String getName()
	{
		// Throws if the entry has no columns.
		return values[0];
	}

	public String getValueAt(int column)
	{
		return values[column];
	}

	public void setValueAt(int column, String value)
	{
		values[column] = value;
	}

	/**
	 * @return the text shown in a column
	 */
	public String getTextAt(int column)
	{
		// A column past the end yields null, and FileList draws nothing there. getValueAt has no
		// such guard.
		return column < texts.length ? texts[column] : null;
	}

	/**
	 * @param column a column
	 * @param text the text to show in it
	 */
	public void setTargetAt(int column, String text)
	{
		// Changes only the text shown; the column's value stays as it was.
		texts[column] = text;
	}

	public Image getIcon()
	{
		return icon;
	}
}
