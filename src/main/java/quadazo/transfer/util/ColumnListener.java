package quadazo.transfer.util;

import java.util.EventListener;

/**
 * Receives the {@link ColumnEvent}s of a column header.
 */
public interface ColumnListener extends EventListener
{
	/**
	 * Called once for each header event; FileList switches on the type.
	 */
	void onColumnEvent(ColumnEvent e);
}
