package com.ah.common.util.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() ->
		{
			try (Socket accepted = socket.accept())
			{
				server.serve(accepted.getInputStream(), accepted.getOutputStream());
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
		void serve(InputStream in, OutputStream out) throws Exception;
	}

	/**
	 * Reads one request up to its blank line and returns its path.
	 */
	private static String request(InputStream in) throws IOException
	{
		StringBuilder request = new StringBuilder();

		while (request.indexOf("\n\n") < 0)
			request.append((char) in.read());

		return request.toString().split("\\s+")[1];
	}

	private static String response(String path)
	{
		String body = "body of " + path;

		return "HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
	}

	@Test
	public void singleRequestReadsAnswer() throws Exception
	{
		Client client = new Client();

		try (ServerSocket server = server(0, (in, out) -> out.write(("answer to " + request(in)).getBytes())))
		{
			client.register(new NonBlocking.SingleRequest<InetSocketAddress>(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()))
			{
				@Override
				protected StringBuilder buffer()
				{
					return new StringBuilder("ask /single");
				}

				@Override
				public boolean read(ByteBuffer buffer)
				{
					received.add(NonBlocking.HTTP.decode(buffer).toString());
					return false;
				}
			});

			for (int i = 0; 0 != client.timedOut(1000, 1024) && i < 10; i++)
				;
		}

		assertEquals("answer to /single", received.poll());
		assertEquals(0, client.requests);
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
			received.add(path + ": " + header.substring(contentLength));
		}
	}

	@Test
	public void pipeLinesSplitResponses() throws Exception
	{
		Client client = new Client()
		{
			@Override
			protected Object timedOut(long timeout) throws IOException
			{
				// PipeLines waits for writes: an empty select sends them, and the loop ends once run
				// is false.
				return !run ? Boolean.TRUE : 0 == selector.select(timeout) ? null : Boolean.FALSE;
			}
		};

		try (ServerSocket server = server(80, (in, out) ->
		{
			out.write(response(request(in)).getBytes());
			out.write((response(request(in)) + response(request(in)) + response(request(in))).getBytes());

			for (byte b : response(request(in)).getBytes())
			{
				out.write(b);
				Thread.sleep(20);
			}
		}))
		{
			NonBlocking.PipeLines pipeLines = new NonBlocking.PipeLines("127.0.0.1", "HEAD /", TimeUnit.HOURS.toMillis(1));
			client.register(pipeLines);
			Thread loop = new Thread(() -> client.run(50, 1024));
			loop.setDaemon(true);
			loop.start();

			pipeLines.request(new Get("/a"));
			assertEquals("/a: body of /a", received.poll(5, TimeUnit.SECONDS));

			pipeLines.request(new Get("/bb"));
			pipeLines.request(new Get("/ccc"));
			pipeLines.request(new Get("/dddd"));
			for (String path : new String[] {"/bb", "/ccc", "/dddd"})
				assertEquals(path + ": body of " + path, received.poll(5, TimeUnit.SECONDS));

			pipeLines.request(new Get("/split"));
			assertEquals("/split: body of /split", received.poll(5, TimeUnit.SECONDS));

			client.run = false;
			loop.join(5000);
			assertTrue(received.isEmpty());
		}
	}
}
