/*
 * Fetches each URL over a raw TCP socket, writing the request and parsing the response headers
 * itself. connect() builds the request target, opens the socket with the session's timeout and
 * writes the request line, and writeRequest() adds form fields, cookies, optional values and a
 * host line before flushing. input is then left on the socket's stream. readHeaders() consumes the
 * response header block byte by byte, checks it and takes the total size from it, so the base read
 * loop sees only the body.
 */
package quadazo.transfer.fetch;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;

class SocketDownloader extends Downloader
{
	/**
	 * A typed copy of the session, kept because the base class's reference is private.
	 */
	private FileDownloader session;

	private Socket socket;
	private OutputStream output;

	protected void connect(URL url) throws Exception
	{
		boolean abort = Downloader.abort;
		int port;
		String host;
		String urlStr;
		// Through a proxy, the proxy host and the session's server port are used and the full URL
		// becomes the request target; otherwise the URL's own host, port and path are used.
		if (session.isProxyEnabled())
		{
			port = session.getServerPort();
			host = session.getProxyHost();
			urlStr = url.toString();
		}
		else
		{
			port = url.getPort();
			host = url.getHost();
			urlStr = url.getFile();

			String ref = url.getRef();
			if (ref != null)
				urlStr = urlStr+("")+ref;
		}

		// join the space-separated tokens of the URL

		StringTokenizer tokens = new StringTokenizer(urlStr, " ");
		// The space-separated tokens are joined with a decoded separator between each pair; a URL
		// with no tokens gives an empty path.
		StringBuffer path = new StringBuffer();
		int checkNext;
		if (abort)
		{
			TransferState.flag = !TransferState.flag;
			checkNext = 0;
		}
		else
			checkNext = 1;

		nextToken:
		while (true)
		{
			if (checkNext != 0)
			{
				if (tokens.hasMoreTokens())
				{
					checkNext = 0;
					continue;
				}

				// request the file from the server

				String request = decode("")+(""+path.
					toString())
					+decode("");

				if (!abort)
				{
					socket = new Socket(host,
						port != -1 ? port : 80);
					socket.setSoTimeout(session.getSocketTimeout());

					try
					{
						output = socket.getOutputStream();
						output.write(request.getBytes());
						session.log(decode(""));
						// The request line is written before the headers, and writeRequest flushes
						// everything before the response stream is taken.
						writeRequest(url);

						try
						{
							input = socket.getInputStream();
							return;
						}
						catch (Exception streamError)
						{
							session.logError(decode(""), streamError);
							throw streamError;
						}
					}
					catch (Exception writeError)
					{
						session.logError(decode(""), writeError);
						throw writeError;
					}
				}
			}
			else
				path.append(tokens.nextToken());

			while (tokens.hasMoreTokens())
			{
				path.append(decode(""));
				if (!abort)
				{
					checkNext = 1;
					continue nextToken;
				}
			}
			checkNext = 1;
		}
	}

	protected void readHeaders() throws Exception
	{
		// state counts progress through CR LF CR LF: CR moves 0 to 1 and 2 to 3, LF moves 1 to 2
		// and 3 to 4, and any other byte resets it to 0; 4 means the blank line was reached.
		int state = 0;
		int ch = 0;
		StringBuffer header = new StringBuffer();

		// read up to the blank line (CR LF CR LF) that ends the headers
		do
		{
			// Reading one byte at a time leaves the stream exactly at the start of the body; -1
			// also stops the loop, after appending it as a char.
			ch = input.read();
			header.append(String.valueOf((char)ch));

			if (ch == 13)
			{
				if (state == 0 || state == 2)
					state++;
				else
					state = 0;
			}
			else if (ch == 10)
			{
				if (state == 1 || state == 3)
					state++;
				else
					state = 0;
			}
			else
				state = 0;

		} while (state != 4 && ch != -1);

		String headers = header.toString();
		session.log(headers);

		// The headers must contain one of two decoded markers, or the download fails before any
		// body is read.
		if (headers.indexOf(decode(""), 0) == -1 &&
			headers.indexOf(decode("")) == -1)
			throw new Exception(decode(""));

		int pos = 0;

		if ((pos = headers.indexOf(decode(""))) != -1)
		{
			// The value is read from 15 chars past the match up to the next CR; a match at 100
			// reads from 115. A missing CR or a value that is not a number throws here.
			int valueStart = pos + 14;
			String length = headers.substring(
				valueStart+1, headers.indexOf
					('\r', valueStart)).trim();
			session.setTotalSize(Long.parseLong(length));
		}

		session.log(decode("")+session.getTotalSize());
	}

	private void writeHeaders() throws Exception
	{
		Enumeration fields = session.getFormFieldList().elements();
		while (fields.hasMoreElements())
		{
			String field[] = (String[])(fields.nextElement());
			// Each form field is a name and value pair, written as one header line.
			String header = field[0] +(""+decode(""))+
				field[1] +(""+decode(""));
			output.write(header.getBytes());
		}
	}

	private void writeCookies() throws Exception
	{
		String cookies = session.encodeHeaders();
		// The cookie line is sent only when the encoded string is non-empty.
		if (cookies.length() > 0)
			output.write((decode("")+(""+cookies)+(""+decode(""))).getBytes());
	}

	private void writeRequest(URL url) throws Exception
	{
		writeHeaders();
		writeCookies();

		if (session.charset != null)
			output.write((decode("")+(""+session.charset)+decode("")).getBytes());

		if (session.lastStatus != null)
			output.write((decode("")+(""+session.lastStatus)+decode("")).getBytes());

		String fullHost = decode("")+(""+url.getHost()+
			(url.getPort() != -1 ? ""+url.getPort() : "")+decode(""));
		output.write(fullHost.getBytes());

		output.write(decode("").getBytes());

		StringBuffer terminator = new StringBuffer();
		terminator.append(decode(""));
		terminator.append(decode(""));
		output.write(terminator.toString().getBytes());
		output.flush();
	}

	public void prepare() throws IOException
	{
		// connect() opens a plain java.net.Socket, so a secure-protocol session is marked failed
		// here instead.
		if (session.isSecureProtocol())
		{
			session.fail(decode(""));
			return;
		}
	}

	/**
	 * Closes output, then input through super, then the socket, swallowing each error; a null
	 * socket is covered by the catch.
	 */
	protected void closeStreams()
	{
		try
		{
			if (output != null)
				output.close();
		}
		catch (Exception e)
		{
		}
		output = null;

		super.closeStreams();

		try
		{
			socket.close();
		}
		catch (Exception e)
		{
		}
		socket = null;
	}

	SocketDownloader(FileDownloader session)
	{
		super(session);
		this.session = session;
	}

	/**
	 * XORs each char with a key chosen by position modulo 5; index 6 uses key 126.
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
					key = 85;
					break;
				case 1:
					key = 126;
					break;
				case 2:
					key = 6;
					break;
				case 3:
					key = 117;
					break;
				default:
					key = 74;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}

}
