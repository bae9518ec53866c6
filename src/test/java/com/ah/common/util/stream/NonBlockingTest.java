/*
 * Drives NonBlocking clients against small loopback servers on daemon threads, which read requests
 * that end in a blank line and write raw replies. Callbacks and Client.thrown push responses and
 * exceptions into the shared received queue, which each test polls, so an exception makes an
 * assertion fail. SingleRequest is tried with a short request and a 16 MB one. PipeLines get
 * responses that are batched, written byte by byte, larger than the read buffer, or cut off by a
 * connection reset.
 */
package com.ah.common.util.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.Test;

public class NonBlockingTest
{
	private final BlockingQueue<Object> received = new LinkedBlockingQueue<>();

	class Client extends NonBlocking
	{
		Client() throws IOException
		{
		}

		@Override
		public void thrown(IOException exception)
		{
			received.add(exception);
		}
	}

	private static ServerSocket server(int port, Server server) throws IOException
	{
		// Backlog 50 on the loopback address; port 0 asks the system for a free port, which single
		// reads back with getLocalPort.
		ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() ->
		{
			// Connections are served one after another until the socket is closed; an exception
			// from accept or serve only ends that turn of the loop.
			for (; !socket.isClosed();)
				try (Socket accepted = socket.accept())
				{
					// One BufferedInputStream serves every request on a connection, so bytes it
					// has read ahead for the next pipelined request stay available.
					server.serve(accepted, new BufferedInputStream(accepted.getInputStream()), accepted.getOutputStream());
				}
				catch (Exception e)
				{
				}
		});
		thread.setDaemon(true);
		thread.start();

		return socket;
	}

	interface Server
	{
		void serve(Socket accepted, InputStream in, OutputStream out) throws Exception;
	}

	/**
	 * Reads one request up to its blank line and returns its path.
	 */
	private static String request(InputStream in) throws IOException
	{
		StringBuilder request = new StringBuilder();

		// The loop stops once the last two characters are both \n, so a request ends with a bare
		// blank line and no \r is expected.
		for (int length; 2 > (length = request.length()) || '\n' != request.charAt(length - 1) || '\n' != request.charAt(length - 2);)
		{
			int c = in.read();

			if (0 > c)
				throw new EOFException();
			request.append((char) c);
		}

		// The second whitespace-separated word is the path; for example, "GET /a" followed by
		// "\n\n" gives /a.
		return request.toString().split("\\s+")[1];
	}

	private static String response(String path)
	{
		String body = "body of " + path;

		// For /a the body "body of /a" has 10 characters, and the header "HTTP/1.1 200
		// OK\r\nContent-Length: 10\r\n\r\n" takes 39.
		return "HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
	}

	@Test
	public void singleRequestReadsAnswer() throws Exception
	{
		assertEquals("answer to /single", single("/single", path -> path));
	}

	@Test
	public void singleRequestSendsWholeRequest() throws Exception
	{
		// Far more than a non-blocking socket takes in one write.
		String path = "/" + "x".repeat(1 << 24);

		// 1 << 24 x's plus the slash make 16777217 characters, and answering with that length
		// keeps the reply short.
		assertEquals("answer to " + path.length(), single(path, String::length));
	}

	private Object single(String path, Function<String, Object> answer) throws Exception
	{
		Client client = new Client();

		try (ServerSocket server = server(0, (accepted, in, out) -> out.write(("answer to " + answer.apply(request(in))).getBytes())))
		{
			client.register(new NonBlocking.SingleRequest<InetSocketAddress>(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()))
			{
				@Override
				protected StringBuilder buffer()
				{
					return new StringBuilder("ask ").append(path);
				}

				@Override
				public boolean read(ByteBuffer buffer)
				{
					received.add(NonBlocking.HTTP.decode(buffer).toString());
					return false;
				}
			});

			// Polls up to ten times, one second each, until timedOut returns 0; the test then
			// expects client.requests to be 0.
			for (int i = 0; 0 != client.timedOut(1000, 1024) && i < 10; i++)
				;
		}

		assertEquals(0, client.requests);
		return received.poll();
	}

	class Get extends NonBlocking.PipeLine
	{
		final String path;

		Get(String path)
		{
			this.path = path;
		}

		@Override
		protected StringBuilder buffer()
		{
			return new StringBuilder("GET ").append(path);
		}

		@Override
		protected void read(String header, int contentLength)
		{
			// The expected values show that the text from index contentLength on is the response
			// body.
			received.add(path + ": " + header.substring(contentLength));
		}
	}

	class Pipelining extends Client
	{
		final Thread loop = new Thread(() -> run(50, 1024));

		Pipelining() throws IOException
		{
		}

		@Override
		protected Object timedOut(long timeout) throws IOException
		{
			// PipeLines waits for writes: an empty select sends them, and the loop ends once run is
			// false.
			return !run ? Boolean.TRUE : 0 == selector.select(timeout) ? null : Boolean.FALSE;
		}

		NonBlocking.PipeLines pipeLines() throws IOException
		{
			// The PipeLines are given only a host, and the test servers for them listen on port
			// 80.
			NonBlocking.PipeLines pipeLines = new NonBlocking.PipeLines("127.0.0.1", "HEAD /", TimeUnit.HOURS.toMillis(1));
			register(pipeLines);
			loop.setDaemon(true);
			loop.start();

			return pipeLines;
		}
	}

	@Test
	public void pipeLinesSplitResponses() throws Exception
	{
		Pipelining client = new Pipelining();
		String large = "/" + "x".repeat(3000);

		try (ServerSocket server = server(80, (accepted, in, out) ->
		{
			// The first response goes out alone; the next three share one write, so the client has
			// to split one chunk into three responses.
			out.write(response(request(in)).getBytes());
			out.write((response(request(in)) + response(request(in)) + response(request(in))).getBytes());

			// The fifth response is written one byte at a time with 20 ms pauses, so it arrives
			// across many reads.
			for (byte b : response(request(in)).getBytes())
			{
				out.write(b);
				Thread.sleep(20);
			}
			out.write(response(request(in)).getBytes());
			// Keeps the connection open until the client ends.
			request(in);
		}))
		{
			NonBlocking.PipeLines pipeLines = client.pipeLines();

			pipeLines.request(new Get("/a"));
			assertEquals("/a: body of /a", received.poll(5, TimeUnit.SECONDS));

			pipeLines.request(new Get("/bb"));
			pipeLines.request(new Get("/ccc"));
			pipeLines.request(new Get("/dddd"));
			for (String path : new String[] {"/bb", "/ccc", "/dddd"})
				assertEquals(path + ": body of " + path, received.poll(5, TimeUnit.SECONDS));

			pipeLines.request(new Get("/split"));
			assertEquals("/split: body of /split", received.poll(5, TimeUnit.SECONDS));

			// A response larger than the read buffer.
			pipeLines.request(new Get(large));
			assertEquals(large + ": body of " + large, received.poll(5, TimeUnit.SECONDS));

			// Clearing run ends the loop; an empty queue afterwards shows that no stray response
			// or exception was recorded.
			client.run = false;
			client.loop.join(5000);
			assertTrue(received.isEmpty());
		}
	}

	@Test
	public void pipeLinesResendUnansweredAfterDisconnect() throws Exception
	{
		Pipelining client = new Pipelining();
		boolean[] reset = {false};

		try (ServerSocket server = server(80, (accepted, in, out) ->
		{
			if (!reset[0])
			{
				// Two requests read, the first answered in part, then the connection is reset.
				request(in);
				request(in);
				// 43 characters are the 39-character header plus "body", so the reply to /a is cut
				// off inside its body.
				out.write(response("/a").substring(0, 43).getBytes());
				Thread.sleep(200);
				// SO_LINGER with a zero timeout makes close reset the connection instead of ending
				// it normally.
				accepted.setSoLinger(true, 0);
				reset[0] = true;
				accepted.close();
			}

			// On the reset connection the first write fails; the next accepted connection answers
			// every request until its input ends.
			for (;;)
				out.write(response(request(in)).getBytes());
		}))
		{
			NonBlocking.PipeLines pipeLines = client.pipeLines();

			pipeLines.request(new Get("/a"));
			pipeLines.request(new Get("/b"));
			// Each path is expected once with its full body, so both requests must be sent again
			// on the new connection and the partial reply to /a dropped.
			for (String path : new String[] {"/a", "/b"})
				assertEquals(path + ": body of " + path, received.poll(5, TimeUnit.SECONDS));

			client.run = false;
			client.loop.join(5000);
			assertTrue(received.isEmpty());
		}
	}
}
