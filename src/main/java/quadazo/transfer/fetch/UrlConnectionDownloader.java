/*
 * Fetches each URL through java.net.URLConnection, which handles the protocol and the response
 * headers. connect() opens the connection, copies the session's form fields and cookie string into
 * request properties, then takes the input stream and sets the total size from the content length.
 * Failures are logged and rethrown to download().
 */
package quadazo.transfer.fetch;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

class UrlConnectionDownloader extends Downloader
{
	private FileDownloader session;
	private URLConnection connection;

	protected void connect(URL url) throws Exception
	{
		boolean abort=Downloader.abort;
		try
		{
			connection = url.openConnection();
			connection.setAllowUserInteraction(false);
			connection.setDoInput(true);
			connection.setDoOutput(false);
			// Request properties must be set before getInputStream() opens the connection, which
			// is why sendHeaders runs first.
			connection.setUseCaches(true);

			sendHeaders();

			try
			{
				input = connection.getInputStream();
				// getContentLengthLong returns -1 when the length is unknown, and that value is
				// stored unchanged.
				session.setTotalSize(connection.
					getContentLengthLong());
			}
			catch (Exception streamError)
			{
				session.logError(decode(""), streamError);
				throw streamError;
			}

			if (TransferState.flag)
				Downloader.abort = !abort;
			return;
		}
		catch (Exception connectError)
		{
			session.logError(decode(""), connectError);
			throw connectError;
		}
	}

	private void applyHeaders()
	{
		// Each element is a name and value pair, set as one request property.
		Enumeration fields = session.getFormFieldList().elements();
		int checkNext;
		if (Downloader.abort)
			checkNext = 0;
		else
			checkNext = 1;

		while (true)
		{
			if (checkNext != 0)
			{
				if (!fields.hasMoreElements())
					return;
				checkNext = 0;
				continue;
			}
			String field[] = (String[])(fields.nextElement());
			connection.setRequestProperty(field[0], field[1]);
			checkNext = 1;
		}
	}

	private void applyCookies()
	{
		String cookies = session.encodeHeaders();

		// The cookie string goes under two decoded property names, and only when it is non-empty.
		if (cookies.length() > 0)
		{
			connection.setRequestProperty(decode(""),
				cookies);
			connection.setRequestProperty(decode(""),
				cookies);
		}
	}

	private void sendHeaders() throws Exception
	{
	// headers must be set before the connection is opened
		applyHeaders();
		applyCookies();
	}
	public void prepare() throws IOException
	{
	// do nothing
	}

	/**
	 * Drops the connection reference, then closes input through super.
	 */
	protected void closeStreams()
	{
		connection = null;
		super.closeStreams();
	}

	UrlConnectionDownloader(FileDownloader session)
	{
		super(session);
		this.session = session;
	}

	/**
	 * Same position-keyed XOR as the other transports, with this class's own five keys.
	 */
	private static String decode(String s)
	{
		char chars[] = s.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 52;
					break;
				case 1:
					key = 17;
					break;
				case 2:
					key = 62;
					break;
				case 3:
					key = 50;
					break;
				default:
					key = 30;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
