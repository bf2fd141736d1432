/*
 * Downloads a session's list of URLs into files, one after another. download() asks the
 * FileDownloader for each URL and its target file and calls the subclass's connect(), which fills
 * the shared input stream. It then calls readHeaders() and runs a read loop that copies buffers
 * into the file while the session reports it is waiting, updating the byte counters. A pause waits
 * on the session and then resumes reading, and a stop or failure deletes the partial file. A
 * socket error restarts reading on the same stream, while any other error is logged, the file is
 * deleted and the user is asked whether to go on. When the URLs run out, it waits for the session,
 * logs a result and finishes.
 */
package quadazo.transfer.fetch;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;

import quadazo.transfer.util.ImageLoader;
import quadazo.transfer.util.MessageDialogs;

/**
 * Subclasses must set input in connect(); any that override closeStreams() call super so that
 * input is closed as well.
 */
abstract class Downloader
{
	/**
	 * The session that supplies URLs and target files, holds the progress counters and receives
	 * log entries.
	 */
	private FileDownloader transfer;
	/**
	 * The response body stream, set by connect(), read by download() and reset to null by
	 * closeStreams().
	 */
	protected InputStream input;
	/**
	 * Shared by every instance; download() and the connect() methods copy it into a local at
	 * entry, so a change during a call does not alter that call's branches.
	 */
	static boolean abort;

	Downloader(FileDownloader transfer)
	{
		this.transfer = transfer;
	}

	public abstract void prepare() throws IOException;

	protected abstract void connect(URL url) throws Exception;

	/**
	 * A close failure is swallowed, so the stop and error paths that call this still go on to
	 * delete files and prompt; input is nulled either way.
	 */
	protected void closeStreams()
	{
		try
		{
			if (input != null)
				input.close();
		}
		catch (Exception e)
		{
		}
		input = null;
	}

	private void reportBytes(long bytes)
	{
		transfer.addSessionBytes(bytes);
	}

	public void download() throws Exception
	{
		boolean abort = Downloader.abort;
		Enumeration urls = transfer.enumerateUrls();
		// The index is reset here and incremented before each connect, so the first URL is
		// reported as file 1.
		transfer.setFileIndex(0);
		BufferedOutputStream out = null;
		File file = null;
		URL url = null;

		nextUrl:
		while (true)
		{
			Exception error;
			failed:
			{
				boolean exists = false;
				int finished;
				// With no URLs left, finished is set, which sends the transfer loop straight to
				// the wait-and-finish step.
				if (!urls.hasMoreElements())
					finished = 1;
				else
				{
					try
					{
						url = (URL) urls.nextElement();
						file = transfer.getFile(url);

						transfer.updateCurrentUrl(url);
						transfer.setFilePath(file.getAbsolutePath());
						transfer.incrementFileIndex();
						// The counters are reset before connect(), because a connect() may set the
						// total size itself.
						transfer.setBytesDownloaded(0L);
						transfer.setTotalSize(0L);
						connect(url);
						// Existence is checked only after a successful connect, and is used only
						// to decide whether parent directories must be made.
						exists = file.exists();
					}
					catch (Exception e)
					{
						// A failure in any of these steps skips the transfer and goes to the
						// shared error handling after the loops.
						error = e;
						break failed;
					}
					finished = 0;
				}

				transferLoop:
				while (true)
				{
					if (finished != 0)
					{
// wait until the file transfer is complete

						exists = transfer.waitUntilReady();

// finish the download

						if (!abort)
						{
							if (exists)
							{
								saveResult();
								transfer.finish();
							}
							return;
						}
						finished = 0;
						continue;
					}

					byte buffer[];
					int count;
					int checkEnd;
					try
					{
// save the file

						if (!exists)
						{
							File dir = file.getAbsoluteFile().getParentFile();
							if (!dir.exists())
								dir.mkdirs();
						}
						// FileOutputStream truncates an existing file, so each attempt writes the
						// file from the start.
						out = new BufferedOutputStream(new FileOutputStream(file));
						buffer = new byte[transfer.getBufferSize()];
						count = 0;

// read the response headers

						readHeaders();

						// checkEnd set to 1 makes the next pass test count as the last read's
						// result; count starts at 0, so the first pass never looks like end of
						// stream.
						if (abort)
							checkEnd = 0;
						else
							checkEnd = 1;
					}
					catch (Exception e)
					{
						error = e;
						break transferLoop;
					}

// receive the file

					readLoop:
					while (true)
					{
						socketError:
						{
							Exception readFailure;
							readFailed:
							{
								interrupted:
								{
									try
									{
										while (true)
										{
											int lastRead;
											int endMarker;
											checkRead:
											{
												if (checkEnd == 0)
												{
													stopped:
													{
														endOfStream:
														{
															try
															{
																// Reading runs only while the session reports
																// waiting; if it is not waiting on entry, control
																// drops to the interrupted handler below.
																if (transfer.isWaiting())
																{
																	int readNext;
																	if (abort)
																		readNext = 0;
																	else
																		readNext = 1;
																	while (true)
																	{
																		if (readNext != 0)
																		{
																			// check the wait status before each read,
																			// or the read() call might block
																			if (!transfer.isWaiting())
																				break stopped;
																			lastRead = input.read(buffer);
																			count = lastRead;
																			endMarker = -1;
																			if (abort)
																				break checkRead;
																			if (lastRead == endMarker)
																			{
																				if (abort)
																					break;
																				break endOfStream;
																			}
																			readNext = 0;
																		}
																		else
																		{
																			// Reads and writes alternate through readNext, so
																			// each buffer is written and counted before the next
																			// read.
																			out.write(buffer, 0, count);
																			transfer.addBytesTransferred(count);
																			readNext = 1;
																		}
																	}
																}
																break interrupted;
															}
															catch (SocketException e)
															{
																// A SocketException leaves the stream and file open
																// and only restarts the read loop on the same
																// stream.
																break socketError;
															}
															catch (Exception e)
															{
																readFailure = e;
																break readFailed;
															}
														}
														// End of stream: count is -1, so the next check
														// leaves the inner loop and the file is completed.
														checkEnd = 1;
														continue;
													}
													// Waiting ended between reads: the next pass sees a
													// count other than -1, re-enters the read step and
													// falls through to the interrupted handler.
													checkEnd = 1;
													continue;
												}
												lastRead = count;
												endMarker = -1;
											}
											if (lastRead == endMarker)
												break;
											checkEnd = 0;
										}
									}
									catch (Exception e)
									{
										error = e;
										break transferLoop;
									}

									// Completion: the file is flushed and closed, the connection
									// streams released and the URL recorded as completed before
									// the next URL.
									if (!abort)
									{
										if (out != null)
										{
											out.flush();
											try
											{
												out.close();
											}
											catch (Exception e)
											{
											}
											out = null;
											closeStreams();
										}
										transfer.getCompletedFileList().addElement
											(url.toString());

										continue nextUrl;
									}
								}

								// the transfer was interrupted: stop, or wait and resume
								try
								{
									while (true)
									{
										try
										{
											// Stop or failure discards the partial file and leads
											// to the wait-and-finish step.
											if (transfer.isStopped() || transfer.isFailed())
											{
												try
												{
													out.close();
												}
												catch (Exception e)
												{
												}
												out = null;
												if (file != null)
													file.delete();
												closeStreams();
												break;
											}
											// When not paused, reading resumes on the still-open
											// stream.
											if (!transfer.isPaused())
											{
												checkEnd = 1;
												continue readLoop;
											}
											transfer.waitUntilReady();
										}
										catch (Exception e)
										{
											if (e instanceof SocketException)
												break socketError;
											readFailure = e;
											break readFailed;
										}
										if (!abort)
										{
											checkEnd = 1;
											continue readLoop;
										}
									}
								}
								catch (Exception e)
								{
									error = e;
									break transferLoop;
								}
								finished = 1;
								break readLoop;
							}

							// Other read failures close everything and are rethrown so that they
							// reach the shared error handling.
							try
							{
								try
								{
									out.close();
								}
								catch (Exception e)
								{
								}
								out = null;
								closeStreams();
								throw readFailure;
							}
							catch (Exception e)
							{
								error = e;
								break transferLoop;
							}
						}
						checkEnd = 1;
					}
				}
			}

			// Shared error path: log, close and delete the partial file, then ask the user; a
			// choice of 0 moves on to the next URL, while any other choice, or abort, rethrows to
			// the caller.
			transfer.logError(decode(""), error);
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
				}
				out = null;
			}
			if (file != null)
				file.delete();
			closeStreams();
			if (MessageDialogs.
				showChoice(
				ImageLoader.getInstance(transfer.sessionId).
					getString(decode("")),
				ImageLoader.getInstance(transfer.sessionId).
					getString(decode("")),
					MessageDialogs.YES_NO_OPTION,
					MessageDialogs.QUESTION_MESSAGE,
					null, transfer.sessionId) != 0 || abort)
				throw error;
		}
	}

	/**
	 * Only writes a decoded message to the session log.
	 */
	private void saveResult() throws IOException
	{
		transfer.log(decode(""));
	}

	/**
	 * Empty by default, for connections that consume the response headers themselves.
	 */
	protected void readHeaders() throws Exception
	{
	}

	/**
	 * XORs each char with a key picked by position modulo 5, so index 7 uses key 18; applying it
	 * twice restores the input, and length never changes.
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
					key = 9;
					break;
				case 1:
					key = 112;
					break;
				case 2:
					key = 18;
					break;
				case 3:
					key = 90;
					break;
				default:
					key = 10;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
