/*
 * Tests of the download transfer's state rules. Each test builds a fresh FileDownloader and checks
 * which calls change its state in each state: enqueue, pause, resume, fail, cancel and reset.
 * Other tests cover the error URL, buffer size bounds and header encoding. The last test overrides
 * performTransfer so a worker thread blocks, then checks that a start issued during a stop leaves
 * exactly one live worker.
 */
package quadazo.transfer.fetch;

import static org.junit.Assert.*;

import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;

public class TransferBaseTest
{
	private FileDownloader transfer;

	@Before
	public void create()
	{
		transfer = new FileDownloader();
		transfer.setSessionId(Integer.valueOf(-1));
	}

	@Test
	public void statesFollowTheTransfersLife() throws Exception
	{
		assertTrue(transfer.isIdle());
		transfer.enqueue();
		assertTrue(transfer.isWaiting());
		transfer.resume(); // only from idle or paused
		assertTrue(transfer.isWaiting());
		transfer.pause();
		assertTrue(transfer.isPaused());
		transfer.pause(); // only from waiting
		assertTrue(transfer.isPaused());
		transfer.resume();
		assertTrue(transfer.isWaiting());

		// Any state can move to failed here, and the failure text becomes the status line when no
		// error URL is set.
		transfer.fail("broken");
		assertTrue(transfer.isFailed());
		assertEquals("broken", transfer.getStatusLine());
		transfer.enqueue(); // not while failed
		assertTrue(transfer.isFailed());

		transfer.cancel();
		assertTrue(transfer.isStopped());
		// Once cancelled, a later failure is ignored and keeps the first message.
		transfer.fail("later");
		assertTrue(transfer.isStopped());
		assertEquals("broken", transfer.getStatusLine());

		transfer.addBytesTransferred(10);
		// Reset leaves cancel behind, returns to idle and zeroes the byte count.
		transfer.reset();
		assertTrue(transfer.isIdle());
		assertEquals(0, transfer.getBytesDownloaded());
		transfer.pause();
		assertTrue(transfer.isIdle());
		transfer.enqueue();
		transfer.pause();
		transfer.enqueue(); // again from paused
		assertTrue(transfer.isWaiting());
	}

	@Test
	public void aFailureReportsTheErrorUrlWhenThereIsOne() throws Exception
	{
		URL error = new URL("http://127.0.0.1/error");
		assertTrue(transfer.setErrorUrl(error));
		transfer.fail("broken");
		assertEquals(error.toString(), transfer.getStatusLine());
		// The error URL is only accepted while idle, so after the failure the second call returns
		// false and changes nothing.
		assertFalse(transfer.setErrorUrl(new URL("http://127.0.0.1/other"))); // only while idle
	}

	@Test
	public void bufferSizeKeepsWithinItsBoundsAndOnlyChangesWhileIdle()
	{
		// The default is 2048. The checks show the accepted range runs from 1009 to 1048575, with
		// 1008 and 1048576 rejected and the old size kept.
		assertEquals(2048, transfer.getBufferSize());
		transfer.setBufferSize(1008);
		assertEquals(2048, transfer.getBufferSize());
		transfer.setBufferSize(1048576);
		assertEquals(2048, transfer.getBufferSize());
		transfer.setBufferSize(1009);
		assertEquals(1009, transfer.getBufferSize());
		transfer.setBufferSize(1048575);
		assertEquals(1048575, transfer.getBufferSize());
		transfer.enqueue();
		// Once the transfer is waiting, even a valid size is refused.
		transfer.setBufferSize(4096);
		assertEquals(1048575, transfer.getBufferSize());
	}

	@Test
	public void headersAreSentAsNameEqualsValue()
	{
		assertEquals("", transfer.encodeHeaders());
		transfer.addHeader("session", "42");
		// A header with a null name is dropped, so only one pair is encoded.
		transfer.addHeader(null, "lost");
		assertEquals("session=42", transfer.encodeHeaders());
	}

	@Test
	public void aStopFollowedByAStartLeavesOneWorker() throws Exception
	{
		Set<Thread> workers = ConcurrentHashMap.newKeySet();
		TransferBase worker = new TransferBase()
		{
			protected void performTransfer()
			{
				workers.add(Thread.currentThread());
				// Blocks the worker thread so it stays alive until the transfer lets it go,
				// keeping the stop busy waiting for it.
				waitUntilReady();
			}
		};
		worker.setSessionId(Integer.valueOf(-1));
		worker.start();
		// The sleeps order the steps: the first worker is running before the stop, and the stop is
		// under way before the second start.
		Thread.sleep(100);
		Thread stopping = new Thread(worker::stop);
		stopping.start();
		Thread.sleep(50);
		worker.start(); // while the stop still waits for the old worker to end
		stopping.join();
		Thread.sleep(100);
		// Counts recorded threads still alive, so a leftover first worker or a second new one
		// would both fail the test.
		assertEquals(1, workers.stream().filter(Thread::isAlive).count());
		worker.stop();
	}
}
