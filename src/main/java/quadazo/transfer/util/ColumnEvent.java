package quadazo.transfer.util;

import java.awt.Rectangle;
import java.util.EventObject;

/**
 * What a column header ({@link LocalTransferStrategy}) tells its listeners:
 * a type, a value (a position or a column index) and the laid out cells.
 */
public class ColumnEvent extends EventObject
{
	/**
	 * FileList reads the value as an x position for RESIZE_STARTED and DIVIDER_LINE, and reads the
	 * cells for CELLS_LAID_OUT.
	 */
	public static final int RESIZE_STARTED = 1;
	public static final int CELL_CLICKED = 2;
	public static final int DIVIDER_LINE = 3;
	public static final int CELLS_LAID_OUT = 4;
	public static final int COLUMN_RESIZED = 5;

	private int type;
	private int value;
	/**
	 * Kept as the array given, not as a copy.
	 */
	private Rectangle[] cells;

	public ColumnEvent(Object source)
	{
		super(source);
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getValue()
	{
		return value;
	}

	public void setValue(int value)
	{
		this.value = value;
	}

	public Rectangle[] getCells()
	{
		return cells;
	}

	public void setCells(Rectangle[] cells)
	{
		this.cells = cells;
	}
}
