package com.ah.common.util.stream;

import com.ah.common.util.Catch;
import com.ah.common.util.iterable.CollectionX;
import com.ah.common.util.iterable.IterableX;
import com.ah.common.util.iterable.IteratorX;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.NetworkChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 非阻塞式请求/会话的基础框架
 * @see Request
 * @see RequestsBuffer
 * @see SingleRequest
 * @see PipeLines
 */
public abstract class NonBlocking implements Catch.IO
{
	private static final	String HEADER	= "\n\n";
	protected static final	Charset HTTP	= Charset.forName("ISO-8859-1");

	/** @see PipeLines#PipeLines(String, String, long)  */
	public	static final	ScheduledExecutorService	SCHEDULER	=	new ScheduledThreadPoolExecutor(1);

	/**
	 * Used only as the monitor for creating PipeLines.requests lazily; a shared static array gives
	 * a lock common to all instances.
	 */
	private	static final	Class[]	LOCK			= {ByteChannel.class};

	/**
	 * Channels whose write came back null (nothing to send yet). writes() retries them before any
	 * reads.
	 */
	private	Collection<BytesChannel>	writes;
	/**
	 * Channels whose Request.read returned null: they wait for further writes before reading
	 * again.
	 */
	private Collection<BytesChannel>	read0s;
	/**
	 * Channels that still had bytes to read. timedOut polls them with selectNow until they are
	 * drained.
	 */
	Collection<BytesChannel>			reads;
	/**
	 * Pool of direct buffers handed back after use. read() reuses the last one before allocating.
	 */
	private List<ByteBuffer>			buffers;
	/**
	 * Shared read buffer, set to null when a BytesChannel or Request keeps it.
	 */
	private ByteBuffer					buffer;
	/**
	 * Never changes from true, so read(BytesChannel, ByteBuffer, boolean) always
	 * takes the first branch.
	 */
	private	boolean						read = true;

			/**
			 * Count of registered Requests. register adds one and cancel(SelectionKey) takes one
			 * off; timedOut stops waiting at zero.
			 */
			protected int		 		requests;

	/** 标识{@code false}使`run()`循环结束并关闭选择器 */
	public boolean run = true;
	/** 选择器是所有非阻塞式请求/会话的 MULTIPLEXOR  */
	protected final Selector selector = Selector.open();

	private static ByteBuffer encode(CharsetEncoder encoder, CharSequence characters)
																							throws CharacterCodingException
												{return encoder.encode(CharBuffer.wrap(characters));	}

	static ByteBuffer encode(CharSequence characters)	throws CharacterCodingException
												{return encode(HTTP.newEncoder(), characters);	}

	/**
	 * @param buffer .
	 * @return {@link #encode(CharSequence) encoded} request
	 * @throws CharacterCodingException .
	 */
	protected static ByteBuffer request(StringBuilder buffer) throws CharacterCodingException
										{return encode(buffer.append(HEADER));}

	/**
	 * Picks a clean buffer in this order: the shared one, then the last pooled one, then a new
	 * direct buffer of limit bytes.
	 */
	Object read(BytesChannel bytes, ReadableByteChannel c, int limit, Iterator i) throws IOException
	{
		if (null != buffer)		buffer.clear();
		else if (null == buffers)		buffer = ByteBuffer.allocateDirect(limit);
		else
		{
			int s = buffers.size();
			if (0 == s)	buffer = ByteBuffer.allocateDirect(limit);
			else	(buffer = buffers.remove(--s)).clear();
		}

		return bytes.read(c, buffer, limit, i);
	}

	private void add(ByteBuffer b)
	{
		if (null == buffers)	buffers = new ArrayList<>();
		buffers.add(b);
	}

	/**
	 * Writes until no byte of b is left, as a non-blocking channel may take only part at once. A
	 * buffer goes back into the pool only if its capacity is at least r. Smaller request buffers
	 * could not hold a full read.
	 */
	void add(WritableByteChannel c, ByteBuffer b, int r) throws IOException
	{
		try	{do c.write(b); while (b.hasRemaining());}
		finally
		{
			// In finally, so the buffer is pooled even when the write throws.
			if (b.capacity() >= r)  add(b);
		}
	}

	/**	Override this to close dependents of this abstract class if any.</br>
	 *  {@link #run(long, int) run(...)} will close() {@link #selector}
	 *  passing any {@link IOException} caught to {@link #thrown(IOException)}
	 */
	protected void close() {}

	private void close(Closeable c) {Stream.close(c); close();}

	/**
	 * Attached to its SelectionKey, so each selected key leads back to its channel and request.
	 */
	private abstract class BytesChannel
	{
		ByteBuffer buffer;
		final SelectionKey selection;

		private BytesChannel(SocketChannel s) throws IOException
		{
			s.setOption(StandardSocketOptions.SO_REUSEADDR,	Boolean.TRUE);
			s.configureBlocking(false);
			// Starts in OP_CONNECT. finishConnect moves to OP_WRITE and read() moves to OP_READ.
			selection = s.register(selector, SelectionKey.OP_CONNECT, this);
		}

		void read() {selection.interestOps(SelectionKey.OP_READ);}
		protected abstract ReadableByteChannel channel();
		protected abstract boolean read(ByteBuffer buffer);
		protected abstract Object operate(SelectionKey s, int limit) throws IOException;
		protected void thrown(IOException exceptionIO) throws IOException {throw exceptionIO;}
		protected Object read(int limit, ByteBuffer b) throws IOException	{return Boolean.TRUE;}
		protected boolean write(int limit, boolean same) throws IOException	{return true;}

		/**
		 * Returns the result of read(limit, b) once the socket has no more bytes, FALSE at end of
		 * stream, or the IOException after closing. A full buffer gives 0 and ends the loop as
		 * well.
		 */
		private Object read(ReadableByteChannel c, ByteBuffer b, int limit, Iterator i) throws IOException
		{
			for (int	 r;;)	//	reads until nothing is left (0) or the stream ended (-1)
			{
				try	{r = c.read(b);}
				catch (IOException exceptionIO)
				{
					// thrown may rethrow, in which case the channel is not closed or removed here.
					thrown(exceptionIO);
					close(c);
					// i is null on a selector key path, where the caller closes the key itself.
					if (null != i)	i.remove();
					return exceptionIO;
				}

				switch (r)
				{
					case 0: return read(limit, b);
					case -1: return Boolean.FALSE;
				}
			}
		}
	}

	/**
	 * Hands the filled buffer to the request, then decides who owns it. If the request keeps it
	 * (reserved), the reference is dropped here so it is not reused. Otherwise a local buffer goes
	 * back to the pool. Returns true when the channel should be closed.
	 */
	boolean read(BytesChannel bytes, ByteBuffer bb, boolean local)
	{
		bb.flip();
		boolean reserved = bytes.read(bb);
		if (read)
		{
			if (reserved)
			{
				// The shared buffer now belongs to the request; the next read allocates a fresh
				// one.
				if(!local)	buffer = null;
			}
			else if (local)	add(bb);
			return true;
		}

		bytes.read();
		if (reserved)
		{
			if(local)	bytes.buffer = null;
			else	buffer = null;
		}
		else if (local)
		{
			bytes.buffer = null;
			add(bb);
		}

		return false;
	}

	protected NonBlocking() throws IOException	{}

	/**
	 * Every cancel also lowers requests, so call it once per registration.
	 */
	private void cancel(SelectionKey s)
	{
		s.cancel();
		requests--;
	}

	void close(SelectionKey s, Closeable c)
	{
		cancel(s);
		close(c);
	}

	/**
	 * Override this to change how {@link #timedOut(long, int) timedOut(...)} waits for selected keys.
	 * @param  timeout for {@link Selector#select(long)}
	 * @return {@link Boolean#TRUE} to stop waiting, {@code null} to send pending writes and wait again,
	 *         anything else to process the selected keys
	 * @throws IOException .
	 */
	protected Object timedOut(long timeout) throws IOException
											{return 0 == requests || 0 == selector.select(timeout);}

	/**
	 * Moves b from the pending writes to the channels waiting on writes before reading.
	 */
	private void add(BytesChannel b)
	{
		if (null == read0s)	read0s = new ArrayList<>();
		read0s.add(b);
		CollectionX.remove(writes, b);
	}

	void add(BytesChannel b, Iterator i)	{add(b); i.remove();}

	/**
	 * Returns null and drops b from the iteration when its write failed and it closed the channel.
	 */
	private static BytesChannel bytes(Iterator<BytesChannel> i, int limit, boolean same) throws IOException
	{
		BytesChannel b = i.next();
		if (b.write(limit, same))	return b;
		i.remove();
		return null;
	}

	private static BytesChannel bytes(Iterator<BytesChannel> i, int limit) throws IOException
											{return bytes(i, limit, false);}

	/**
	 * First retries pending writes. In read0s, each channel that still writes reads into a clean
	 * buffer, and the loop stops after one pass.
	 */
	void writes(int limit) throws IOException
	{
		if (null != writes)	{for (Iterator<BytesChannel> i = writes.iterator();
															i.hasNext();)	bytes(i, limit, true);}

		BytesChannel	b;
		if (null != read0s)	{for (Iterator<BytesChannel> i = read0s.iterator();
													i.hasNext();)	if (null != (b = bytes(i, limit)))
														{
															read(b, b.channel(), limit, i);
															for (; i.hasNext();)	if (null != (b = bytes(i, limit)))
																read(b, b.channel(), limit, i);
															break;
														}
		}
	}

	/**
	 * Keeps partly filled bytes with b for the next round; the shared buffer slot is then refilled
	 * later.
	 */
	void move(BytesChannel b)
	{
		if (0 == buffer.position())	return;
		b.buffer = buffer;
		buffer = null;
	}

	/**
	 *	Waits for incoming <i>or</i> <u>sends</u> outgoing bytes with
	 *	socket operation up to given timeout.
	 *	@param timeout passed to {@link #timedOut(long)}
	 *	@param limit for a single 'read-from-/write-to`Buffer`'
	 *	@throws IOException .
	 *	@return total {@code requests} being processed
	 */
	protected final int timedOut(long timeout, int limit) throws IOException
	{
		// Removes all channels from reads at the start, so every call begins on the selector path.
		CollectionX.clear(reads);
		for (Iterator<BytesChannel> r;;)
		{
			if (null == (r = IterableX.iteratorNotEmpty(reads)))
			{
				for (Object o;;)
				{
					// TRUE from timedOut(long) ends the call and returns requests; null sends
					// pending writes and waits again.
					if (Boolean.TRUE == (o = timedOut(timeout)))	return requests;
					if (null != o)									break;
					writes(limit);
				}
			}
			else if (0 == selector.selectNow())
			{
				writes(limit);
				for (BytesChannel b; r.hasNext();)
				{
					b = r.next();
					ReadableByteChannel c = b.channel();
					ByteBuffer			bb = b.buffer;
					try
					{
						boolean local;
						if (null == bb)
						{
							Object o = read(b, c, limit, r);
							// More data may follow: the partial bytes move to b and the channel
							// stays in reads.
							if (Boolean.TRUE == o)			{move(b);	continue;}
							if (null == o)					{add(b, r);	continue;}
							if (Boolean.FALSE != o)							continue;
							bb = buffer;
							local = false;
						}
						else
						{
							Object o = b.read(c, bb, limit, r);
							// Only FALSE (end of stream) goes on to hand the buffer over; any
							// other result keeps b in reads.
							if (Boolean.TRUE == o || null == o || Boolean.FALSE != o)	continue;
							local = true;
						}
						if (read(b, bb, local))	close(c);
					} catch (IOException exceptionIO){thrown(exceptionIO);	close(c);	}
					// Runs after an IOException too, so a failed channel always leaves reads.
					r.remove();
				}
				continue;
			}

			for (SelectionKey s : selector.selectedKeys())
			{
				BytesChannel		b	 = (BytesChannel) s.attachment();
				ReadableByteChannel	c	 = b.channel();
				try
				{
					Object o = b.operate(s, limit);
					// FALSE: connect or write step done, nothing to read this round.
					if (Boolean.FALSE == o)	continue;
					if (null == o)
					{
						// null from operate: the request had nothing to send, so it is retried by
						// writes().
						if (null == writes)	writes = new ArrayList<>();
						writes.add(b);
						continue;
					}

					// An IOException returned by operate closes the key.
					if (Boolean.TRUE != o)	{close(s, c);	continue;}
					if (Boolean.TRUE != (o = read(b, c, limit, null)))
					{
						if (null == o)
						{
							// The request waits for writes: the channel moves to read0s and its
							// key is dropped.
							add(b);
							cancel(s);
							continue;
						}
						if (Boolean.FALSE != o)	{cancel(s);	continue;}

						if (!read(b, buffer, false))	continue;
					}
					else
					{
						// Still readable after the buffer filled: the key is cancelled and the
						// channel is drained through reads with selectNow.
						if (null == reads)	reads = new ArrayList<>();
						reads.add(b);
						CollectionX.remove(writes, b);
						move(b);
						cancel(s);
						continue;
					}
				} catch (IOException exceptionIO)	{thrown(exceptionIO);}
				// Reached after end of stream once the response is handed over, or after an
				// exception.
				close(s, c);
			}
			// Handled keys leave the selected set, so the next select reports only fresh ones.
			selector.selectedKeys().clear();
		}
	}

	protected abstract class SocketBytes extends BytesChannel
	{
		final SocketChannel channel;

		private SocketBytes(SocketChannel s) throws IOException	{super(s);	channel = s;}

		SocketBytes() throws IOException	{this(SocketChannel.open());}
		protected SocketBytes(SocketAddress address) throws IOException
		{
			this();
			channel.connect(address);
		}

		/**
		 * The Request decides where to connect and may change socket options first.
		 */
		SocketBytes(Request request) throws IOException	{this();	channel.connect(request.address(channel, NonBlocking.this));}
		@Override protected ReadableByteChannel channel()	{return channel;}

		protected final void finishConnect(SelectionKey s) throws IOException
		{
			channel.finishConnect();
			s.interestOps(SelectionKey.OP_WRITE);
		}
	}

	/**	If {@link Request} supports going async it should be added
	 *		with {@link SocketRequests}
	 */
	protected final class SocketRequests extends SocketBytes
	{
		private final Request request;

		/**
		 * @param request .
		 * @throws IOException .
		 */
		public SocketRequests(Request request) throws IOException	{super(request);	this.request = request;}
		@Override protected boolean read(ByteBuffer b)				{return request.read(b);}
		@Override protected final void thrown(IOException exceptionIO) throws IOException
		{
			// Only a lost connection goes to the Request: a plain IOException, or the SocketException
			// a reset gives on read. Other subclasses such as ClosedChannelException propagate.
			if (IOException.class == exceptionIO.getClass() || SocketException.class == exceptionIO.getClass())	request.thrown(exceptionIO);
			else	throw	exceptionIO;
		}

		private void write(ByteBuffer b, int limit) throws IOException {add(channel, b, limit);}
		Object written(int limit) throws IOException
		{
			Iterator<ByteBuffer> bb;
			Object	o = request.write();
			if (null == o)	return null;
			else	try
			{
				if (o instanceof ByteBuffer)	write((ByteBuffer) o, limit);
				else    do	write((bb = (Iterator<ByteBuffer>) o).next(), limit); while (bb.hasNext());
			}
			catch (IOException disconnected)	{thrown(disconnected);	return disconnected;}
			return Boolean.TRUE;
		}

		@Override
		protected boolean write(int limit, boolean same) throws IOException
		{
			Object o = written(limit);
			if (null == o)						return true;
			// A key left with no interest by operate is switched back to reading once its write
			// succeeds.
			if (Boolean.TRUE == o)	{if (same && 0 == selection.interestOps())	read();	return true;}

			// A key is only cancelled if it was still registered (pending writes); channels in
			// read0s already had theirs cancelled.
			if (same)	cancel(selection);
			close(channel);
			return false;
		}

		@Override
		protected Object operate(SelectionKey s, int limit) throws IOException
		{
			switch (s.interestOps())
			{
				case SelectionKey.OP_READ: 		return Boolean.TRUE;
				case SelectionKey.OP_CONNECT:	finishConnect(s);
				break;
				default:
				Object o = written(limit);
				if (null == o)
				{
					// Clearing interest ops stops the key firing on writability until writes()
					// succeeds.
					s.interestOps(0);
					return null;
				}
				if (Boolean.TRUE != o)			return o;
				read();
			}

			return	Boolean.FALSE;
		}

		@Override	protected Object read(int limit, ByteBuffer b) throws IOException
				{return request.read(b, null, NonBlocking.this, limit);}
	}

	/**	Registers a request by:<pre>
	 *	new SocketRequests(request);
	 *	requests++;</pre>
	 */
	public final void register(Request request) throws IOException {new SocketRequests(request);	requests++;}

	/**
	 *	Loops by invoking {@link #timedOut(long, int) timedOut(timeout, limit)}
	 *	until {@link #run} set to {@code false}.</br>
	 *	Closes {@link #selector} on loop exit; anything thrown by a loop
	 *	operation (or by {@link #selector} close) goes to {@link #thrown(IOException)}.
	 * @param timeout as described for {@link #timedOut(long, int)}
	 * @param limit as described for {@link #timedOut(long, int)}
	 */
	public final void run(long timeout, int limit)
	{
		// Errors are reported and the loop keeps going, so one failing round does not stop it.
		for (;run;)	try	{timedOut(timeout, limit);}
					catch (IOException exceptionIO)	{thrown(exceptionIO);}

		// The selector is closed only after run turns false.
		try	{selector.close();}
			catch (IOException exceptionIO){thrown(exceptionIO);}
	}

	/**
	 * Any object holding something like a {@link CharSequence} that is possible to get
	 *                      for {@link #write()} operation to {@link #encode(CharSequence) encode}.
	 *                      Override this (or those) in derived classes
	 */
	public static class RequestsBuffer
	{
		/** @return whatever kept of request bytes */
		protected StringBuilder buffer() throws IOException	{return null;}

		/**
		 *
		 * @return a {@link NonBlocking#request(StringBuilder)} {@link ByteBuffer} returned
		 *              by {@link #buffer()} invoke
		 * @throws IOException .
		 */
		public Object write() throws IOException {return request(buffer());}
	}

	/**
	 *  A request sent to a fixed address: {@link #write()} &rarr; {@link #encode(CharSequence) encoded}
	 *  {@link #buffer()}.
	 * @param <Address>       the {@link SocketAddress} connected to.
	 *                      Override {@link #address(NetworkChannel, NonBlocking) address(channel, nb)}
	 *                      to change it
	 */
	public static class SingleRequest<Address extends SocketAddress> extends RequestsBuffer
																			implements Request
	{
		protected final Address address;

		protected SingleRequest(Address address) {this.address = address;}

		/**
		 * @param channel ignored
		 * @param nb ignored
		 * @return this.address
		 */
		@Override
		public SocketAddress address(NetworkChannel channel, NonBlocking nb) throws IOException
																						{return address;}

		/**
		 * @param buffer .
		 * @param channel ignored
		 * @param client ignored
		 * @param limit ignored
		 * @return  {@link Boolean} {@code true}
		 * @see #read(ByteBuffer) read(buffer)
		 */
		@Override
		public Object read(ByteBuffer buffer, WritableByteChannel channel, NonBlocking client, int limit)
																						throws IOException
																						{return Boolean.TRUE;}

		/**
		 * @param buffer .
		 * @return {@code false}
		 */
		@Override
		public boolean read(ByteBuffer buffer) {return false;}

		/**
		 * @param disconnected ignored
		 */
		@Override
		public void thrown(IOException disconnected) {}
	}

	/**
	 * Override {@link #buffer()} to supply a request line sent by {@link PipeLines}.</br>
	 * {@link #reconnection} - encoded {@link #buffer()} with " HTTP/1.1" and
	 *                  the HTTP-HEADER <u>Host: </u>, cached after the first use
	 * @see NonBlocking.RequestsBuffer RequestsBuffer
	 */
	public static abstract class PipeLine
	{
		ByteBuffer reconnection;

		/** @return {@code true} if {@link #reconnection} was already encoded */
		boolean write(String host) throws IOException
		{
			if (null != reconnection)	return true;
			// The request is encoded once and cached. HEADER then adds a blank line.
			reconnection	= request(buffer().append(" HTTP/1.1\nHost: ").append(host));
			return false;
		}

		/**
		 * Override to supply the request line without protocol version and headers
		 * @return request line
		 * @throws IOException .
		 */
		protected abstract StringBuilder buffer() throws IOException;
		/** Rewind lets the cached bytes be sent again, as a keep-alive or after a reconnect. */
		protected ByteBuffer bytes(String host) throws IOException {if (write(host))	reconnection.rewind();	return reconnection;}
		protected void read(String header, int contentLength)	{}
	}

	private static final class KeepAlive extends PipeLine
	{
		private final String buffer;
		KeepAlive(String buffer) {this.buffer	= buffer;}
		@Override protected StringBuilder buffer(){return new StringBuilder(buffer);}
	}

	/**
	 * {@link #PipeLines(String, String, long)}
	 */
	public static class PipeLines extends SingleRequest<SocketAddress>
	{
		private static final	String	CONTENT_LENGTH	=	"Content-Length: ";
		private static final	String	HEADER			=	"\r\n\r\n";
		private static final	int		HEADER_LENGTH	=	HEADER.length();
		/**
		 * Search offset past the status line, for example "HTTP/1.1 200 OK\r\n" before the
		 * Content-Length search.
		 */
		private static final	int		HTTP_OK			=	16;

		private CharsetDecoder decoder;
		private CharBuffer characters;
		private int index	= -1;
		private int length;
		private int content;
		private int line	= -1;
		private final	String	host	;
		private NonBlocking nb;

		private Deque<PipeLine> responses;
		private volatile Queue<PipeLine> requests;

		/**
		 * @param request a request queued for sending<br>
		 */
		public final void request(PipeLine request)
		{
			// Double-checked creation under LOCK, so the first request is not lost when a second
			// thread races.
			if (null == requests)
				synchronized (LOCK)
				{
					if (null == requests)
					{
						requests = new ConcurrentLinkedQueue<>(Collections.singleton(request));
						return;
					}
				}
			requests.add(request);
		}

		/** Keep-Alive, Host, interval ms until new KeepAlive GET</br> */
		public PipeLines(String host, String keepAlive, long interval)
		{
			super(new InetSocketAddress(host, 80));
			this.host	= host;
			final PipeLine	pipeLine	= new KeepAlive(keepAlive);
			// Queues a keep-alive every interval ms, but only when nothing else is queued.
			SCHEDULER.scheduleWithFixedDelay(new Runnable(){public void run()
									{if (CollectionX.empty(requests))  request(pipeLine);}},
			interval, interval, TimeUnit.MILLISECONDS);
		}

		@Override
		public SocketAddress address(NetworkChannel channel, NonBlocking nb) throws IOException
					{channel.setOption(StandardSocketOptions.SO_KEEPALIVE, Boolean.TRUE);	this.nb	= nb;	return super.address(channel, nb);}

		public final void cancel(Object request) {requests.remove(request);}
		void response(PipeLine request){if (null == responses)	responses = new ArrayDeque<>();
										responses.add(request);}

		/** @return bytes of the next queued request, an {@link Iterator} over several, or {@code null} */
		@Override
		public Object write() throws IOException
		{
			if (null == requests)															   return null;
			PipeLine pipeLine	= requests.poll();
			if (null == pipeLine)															   return null;

			// A keep-alive is sent only if nothing follows it; otherwise it is skipped for the
			// next request.
			final boolean keepAlive	= KeepAlive.class == pipeLine.getClass();
			if (keepAlive)
			{
				PipeLine next	= requests.poll();
				if (null == next)
				{
					ByteBuffer b	= pipeLine.bytes(host);
					// Each sent request is queued for the response, in order, so responses are
					// matched FIFO.
					response(pipeLine);
					return b;
				}
				else	pipeLine	= next;
			}

			final ByteBuffer bytes	= pipeLine.bytes(host);
			response(pipeLine);
			final PipeLine pl	= requests.poll();
			if (null == pl)															   return bytes;
			// Yields one buffer per queued request. At most one further keep-alive is skipped, and
			// a request that fails to encode is reported and skipped.
			return new IteratorX()
										{
											boolean next(PipeLine pipeLine)
											{
												try{buffer	= pipeLine.bytes(host);}
												catch (IOException exceptionIO){nb.thrown(exceptionIO);	return false;}
												responses.add(pipeLine);
												return true;
											}

											private		ByteBuffer		buffer		= bytes;
											private		boolean			keptAlive	= keepAlive;

											@Override public boolean hasNext()
											{
												if (bytes == buffer && next(pl))	return true;
												PipeLine next;
												do
												{
													if (null == (next	= requests.poll()))	return false;

													if (!keptAlive && KeepAlive.class == next.getClass())
													{
														if (null == (next	= requests.poll()))	return false;
														keptAlive	= true;
													}
												}
												while (!next(next));
												return true;
											}

											@Override public Object next()	{return buffer;}
										};
		}

		/**
		 * Queues every unanswered request again, in order (except {@linkplain KeepAlive}), forgets a
		 * partly read response and registers anew.
		 *
		 * @param disconnected .
		 */
		@Override
		public void thrown(IOException disconnected)
		{
			for (PipeLine pipeLine; null != (pipeLine	= responses.poll());)
				if (KeepAlive.class != pipeLine.getClass())	requests.add(pipeLine);
			// Characters of a response cut off with the connection are dropped with its parse state.
			reset();
			try
			{
				nb.register(this);
			} catch (IOException exceptionIO){nb.thrown(exceptionIO);}
		}

		/**
		 * @param response .
		 *
		 * @return {@code true} if no {@code Content-Length} follows the given index
		 */
		boolean index(String response, int index)
		{
			if (-1 == (this.index = response.indexOf(CONTENT_LENGTH, index)))	return true;
			// Moves one character past the name (16); length() steps back one with --index.
			this.index	+=	17;
			return false;
		}

		boolean line(String response)			{return -1 == (this.line	= response.indexOf('\n', index));}

		boolean lineCarriageReturn(String response) {return '\r' == response.charAt(this.line - 1);}

		void length(String response, int length)
		{
			// content marks where the body starts. length then becomes the end of the response:
			// header end plus Content-Length.
			this.content	= this.length	+=	length;
			this.length		+=	Integer.parseInt(response .substring(--(this.index), this.line));
		}

		protected final boolean header(String response)
		{
			if (-1 == (this.length	= response.indexOf(NonBlocking.HEADER, this.line)))   return true;
			length(response, NonBlocking.HEADER.length());
			return false;
		}

		protected final boolean content(String response, int index)
		{
			// -2 makes the next read call content() again rather than header().
			if (-1 == (this.length	= response.indexOf(HEADER, index)))   {this.length = -2;
			return	true;	}
			length(response, HEADER_LENGTH);
			return 	false;
		}

		void respond(String response)
		{
			responses.poll().read(response, content);
		}

		/**
		 * Drops already answered characters and keeps the remainder at the front for the next
		 * decode.
		 */
		Object later(int position)
		{
			characters.position(position);
			characters.compact();
			return null;
		}

		protected final Object stripCharBuffer()
		{
			try						{return later(length);}
			finally					{length	= 0;}
		}

		protected final Object stripCharBuffer(int offset) {index -= offset;	line	-= offset;
														   return later(offset);}
		/**
		 * Reopens the buffer after the characters decoded so far, so the next decode appends.
		 */
		Object writeCharBuffer()
												{characters.position(characters.limit()).limit(characters.capacity());	return null;}

		/**
		 * Decodes the bytes read and splits them by {@code Content-Length} into responses;
		 * characters of an incomplete response are kept for the next read.</br>
		 * Override {@link #respond(String)}</br>
		 * @param buffer .
		 * @param channel .
		 * @param client .
		 * @param limit .
		 * @return {@code null}
		 */
		@Override
		public Object read(ByteBuffer buffer, WritableByteChannel channel, NonBlocking client, int limit)
		{
			// Nothing was read. Returning null sends the channel back to the write waits.
			if (0 == buffer.position())												   return null;
			if (null == decoder)
			{
				decoder	= HTTP.newDecoder();
				// One char per byte under ISO-8859-1.
				characters	= CharBuffer.allocate(buffer.capacity());
			}
			buffer.flip();
			// Kept characters and the new bytes may outgrow the buffer, which then grows to hold both.
			if (characters.remaining() < buffer.remaining())
				characters	= CharBuffer.allocate(characters.position() + buffer.remaining()).put(characters.flip());
			decoder.decode(buffer, characters, false);
			buffer.clear();
			String responses = characters
					.flip()
					.toString();
			// length <= 0 means the header of the current response is not parsed yet; a positive
			// value is the known end.
			chunk: if (0 >= length)
			{
				if (-1 == line && (-1 == index && index(responses, HTTP_OK)   ||   line(responses)))
																							   return writeCharBuffer();
				switch (length)
				{
					case 0:		if (lineCarriageReturn(responses))
								{
									if (content(responses, --line))	return writeCharBuffer();
									else							break chunk;
								}
					break;
					case -1:								break;
					default:	if (content(responses, line))	return writeCharBuffer();
								else							break chunk;
				}
				if (header(responses))						return writeCharBuffer();
			}

			final int	responseLength	= responses.length();
			// Incomplete response: wait for more bytes.
			if (responseLength < length)												   return writeCharBuffer();
			if (responseLength != length)
			{
				// Several pipelined responses arrived together. Each complete one is passed on and
				// the next one's header is parsed from where it left off.
				for (int offset	= 0;;)
				{
					respond(	responses
										.substring(offset, length));

					if (index(responses, length +	HTTP_OK))
					{
						line	= -1;
						return stripCharBuffer();
					}
					if (line(responses))
					{
						index	-= length;
						return stripCharBuffer();
					}

					offset	= length;
					if (lineCarriageReturn(responses))
					{
						if (content(responses, --line))				   return stripCharBuffer(offset);
					}
					else if (header(responses))						   return stripCharBuffer(offset);
					content	-= offset;

					if (responseLength < length)
					{
						length	-= offset;
						return stripCharBuffer(offset);
					}
					if (responseLength == length)
					{
						responses	= responses.substring(offset, responseLength);
						break;
					}
				}
			}
			// Exactly one complete response remains; the parse state is reset for the next.
			respond(responses);
			reset();

			return null;
		}

		/** Clears the parse state and the kept characters, ready for the next response. */
		private void reset()
		{
			line	= index	= -1;
			length	= 0;
			if (null != characters)	characters.clear();
		}
	}

	/**
	 * Route this interface to provide (async)input/output: {@link #write()} supplies bytes to send,
	 * {@link #read(ByteBuffer, WritableByteChannel, NonBlocking, int)} and {@link #read(ByteBuffer)}
	 * handle bytes read from the {@link ReadableByteChannel}.
	 *
	 * @see NonBlocking#register(Request)
	 * @see NonBlocking.SocketRequests
	 */
	public interface Request extends Catch.IO
	{
		/**
		 * @see Request
		 * @return <ul><li>null: nothing to write yet, retried by {@link NonBlocking#writes(int)}</br>
		 *             </li><li>
		 *             {@link ByteBuffer} or {@link Iterator}{@code &lt;ByteBuffer&gt;}: written to the
		 *             {@link java.nio.channels.WritableByteChannel}</br>
		 *             </li></ul>
		 * @throws IOException .
		 */
		Object write() throws IOException;

		/**
		 * @param buffer .
		 * @return {@code true} if the buffer is kept by this request and must not be reused
		 */
		boolean read(ByteBuffer buffer);

		/**
		 * Called before connect and may set socket options, for example SO_KEEPALIVE.
		 */
		SocketAddress address(NetworkChannel channel, NonBlocking client) throws IOException;

		/**
		 * @see NonBlocking#read(BytesChannel, ByteBuffer, boolean)
		 * @param buffer .
		 * @param channel .
		 * @param client .
		 * @param limit .
		 * @return <ul><li>true: keep reading ({@link NonBlocking#reads})</br>
		 *             			</li><li>
		 *             			null: wait for writes ({@link NonBlocking#read0s})</br>
		 *             			</li><li>
		 *             			false: reading is done, the buffer goes to {@link #read(ByteBuffer)}</br>
		 *             			</li></ul>
		 * @throws IOException .
		 */
		Object read(ByteBuffer buffer, WritableByteChannel channel, NonBlocking client, int limit)
																						throws IOException;
	}
}
