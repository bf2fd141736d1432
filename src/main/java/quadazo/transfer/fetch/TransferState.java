package quadazo.transfer.fetch;

/**
 * Shared state of the downloaders.
 */
class TransferState
{
	/**
	 * Static, so one value is shared by every user of this class.
	 */
	static boolean flag;
}
