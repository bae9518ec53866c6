/*
 * Wraps JMS point-to-point queues in two ways. Static send and receive open a session on a
 * connection and hand a fresh QueueSender or selector-filtered QueueReceiver to a caller's
 * callback. Both are closed afterwards, and further helpers move JAXB-marshalled XML in and out of
 * text messages. Instances instead hold a connection in queueS; a QueueReception keeps one session
 * and receiver open until closed, and QueueListening adds an asynchronous listener whose running
 * callbacks can postpone closing. Closing outcomes reach the overridable closed hooks along with
 * the caller's notifier of type T.
 */
package com.ah.common.util.network;

import com.ah.common.util.dataobjects.JAXB;
import com.ah.common.util.reflect.Reflection;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class MessageService<T>
{
	/**
	 * Adapters that let queue, which knows only QueueHandler, drive receive and send; the
	 * handler's argument is the caller's Receiver or Sender.
	 */
	protected static final QueueHandler<Receiver, Object> RECEIVER = new QueueHandler<Receiver, Object>()
	{
		@Override
		public Object handle(Queue queue,
												 QueueSession session,
												 QueueConnection connection,
												 Receiver messages,
												 Object[] parameters) throws Exception
		{
			return receive(session, queue, messages, parameters);
		}
	};

	protected static final QueueHandler<Sender, Object> SENDER = new QueueHandler<Sender, Object>()
	{
		@Override
		public Object handle(Queue queue,
												 QueueSession session,
												 QueueConnection connection,
												 Sender messages,
												 Object[] parameters) throws Exception
		{
			return send(session, queue, messages, parameters);
		}
	};

	/**
	 * Non-transacted with automatic acknowledgement, so a message counts as consumed once a
	 * receive call returns it or the listener's onMessage returns normally.
	 */
	static QueueSession createQueueSession(QueueConnection connection) throws JMSException
	{
		return connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
	}

	protected static <T, R> R queue(QueueConnection connection,
																	Queue queue,
																	QueueHandler<T, R> handler,
																	T argument,
																	Object... parameters) throws Exception
	{
		// The session lives only for the handler's call and is closed in finally even when the
		// handler throws, which also closes anything the handler created on it.
		QueueSession session = createQueueSession(connection);

		try
		{
			return handler.handle(queue, session, connection, argument, parameters);
		}
		finally
		{
			session.close();
		}
	}

	static <R> R send(QueueSession session, Queue queue, Sender<R> sender, Object... parameters) throws Exception
	{
		QueueSender sender_ = session.createSender(queue);
		try
		{
			return sender.send(session, sender_, parameters);
		}
		finally
		{
			sender_.close();
		}
	}

	public static <R> R send(QueueConnection connection, Queue queue, Sender<R> sender, Object... parameters) throws Exception
	{
		return (R) queue(connection, queue, SENDER, sender, parameters);
	}

	static <R, P> R receive(QueueSession session, Queue queue, Receiver<R, P> receiver, Object... parameters) throws Exception
	{
		// parameters must carry the selector string at index 0 and the receiver's own argument at
		// index 1. Fewer than two elements throw ArrayIndexOutOfBoundsException. A null selector
		// means no filtering.
		String selector = (String) parameters[0];
		QueueReceiver receiver_ = session.createReceiver(queue, selector);

		try
		{
			return receiver.receive(session, queue, selector, receiver_, (P) parameters[1]);
		}
		finally
		{
			receiver_.close();
		}
	}

	public static <R, P> R receive(QueueConnection connection, Queue queue, Receiver<R, P> receiver, Object... parameters) throws Exception
	{
		return (R) queue(connection, queue, RECEIVER, receiver, parameters);
	}

	protected void closed(T notifier)
	{
	}

	protected void closed(T notifier, Exception eJMS)
	{
	}

	/**
	 * Packs a failure into a JMSException whose message callers set to the selector, so it may be
	 * null; the original failure stays reachable as the linked exception.
	 */
	private static JMSException eJMS(String message, Exception cause)
	{
		JMSException eJMS = new JMSException(message);
		eJMS.setLinkedException(cause);

		return eJMS;
	}

	/**
	 * Holder for a connection; queueS must have its connection set before a QueueReception is
	 * built, since the constructor starts it at once.
	 */
	public class Queues
	{
		public Queues()
		{
		}

		public Queues(QueueConnection connection)
		{
			this.connection = connection;
		}

		public QueueConnection connection;
	}

	/**
	 * One synchronous reception: a started connection, its own session and a receiver the caller
	 * pulls from, all kept until close(T).
	 */
	public class QueueReception
	{
		void close(JMSException eJMS) throws JMSException
		{
			session.close();

			throw eJMS;
		}

		void close(String message, Exception cause) throws JMSException
		{
			close(eJMS(message, cause));
		}

		/**
		 * The new receiver is created before the old one is closed, so if creation fails the old
		 * receiver stays in place and keeps receiving.
		 */
		public void requeue(Queue queue, String selector) throws JMSException
		{
			MessageConsumer previous = receiver;
			receiver = session.createReceiver(queue, selector);

			if (null != previous)
				previous.close();
		}

		/**
		 * Captures queueS as it is now, so replacing that field later leaves this reception on its
		 * connection. Starts the connection so delivery can begin, then opens the session and
		 * receiver. Any failure closes the session and surfaces as a JMSException, with non-JMS
		 * failures linked to one whose message is the selector.
		 */
		public QueueReception(Queue queue, String selector) throws JMSException
		{
			(queues = queueS).connection.start();
			session = createQueueSession(queues.connection);

			try
			{
				requeue(queue, selector);
			}
			catch (JMSException eJMS)
			{
				close(eJMS);
			}
			catch (Exception eJMS)
			{
				close(selector, eJMS);
			}
			catch (Throwable fatal)
			{
				close(selector, new Exception(fatal));
			}
		}

		public final MessageService<T>.Queues queues;

		/**
		 * Closes the receiver, then the session even if the first close threw; a JMSException from
		 * either propagates.
		 */
		void closes() throws JMSException
		{
			try
			{
				receiver.close();
			}
			finally
			{
				session.close();
			}
		}

		/**
		 * Also closes the connection held by queues, so any other reception built from the same
		 * Queues loses it too. Failure goes to closed(notifier, exception) and success to
		 * closed(notifier), never both, and no exception leaves this method.
		 */
		public final void closes(T notifier)
		{
			try
			{
				try
				{
					closes();
				}
				finally
				{
					queues.connection.close();
				}
			}
			catch (Exception eJMS)
			{
				closed(notifier, eJMS);

				return;
			}

			closed(notifier);
		}

		/**
		 * Overridable entry point; QueueListening overrides it to defer closing while callbacks
		 * run.
		 */
		public void close(T notifier)
		{
			closes(notifier);
		}

		public final QueueSession session;
		public MessageConsumer receiver;
	}

	protected class QueueListening extends QueueReception
	{
		/**
		 * Closes one replaced consumer, not the reception, and reports to the closed hooks as
		 * closes(T) does.
		 */
		private void close(MessageConsumer receiver, T notifier)
		{
			try
			{
				receiver.close();
			}
			catch (Exception eJMS)
			{
				closed(notifier, eJMS);

				return;
			}

			closed(notifier);
		}

		/**
		 * Wrapper attached to the current receiver; requeue reads it to reach the wrapped caller's
		 * listener and the callbacks still running on the old receiver.
		 */
		private QueueListener listener;

		/**
		 * Number of listener callbacks now running; a close requested meanwhile is deferred until
		 * it drops to zero. Counted and read under this reception's lock.
		 */
		private int receiving;

		/**
		 * Wraps the caller's listener for one receiver. r counts this wrapper's running callbacks,
		 * while receiving counts those of all wrappers. Once requeue has handed the old receiver
		 * over in receiver and t, the callback that brings r to zero closes it.
		 */
		private class QueueListener implements MessageListener
		{
			private QueueListener(MessageListener listener)
			{
				this.listener = listener;
			}

			private final MessageListener listener;
			private MessageConsumer receiver;
			private T t;

			@Override
			public void onMessage(Message message)
			{
				// Both counts rise under the reception's lock before the caller's listener runs,
				// so close(T) and requeue see this callback as running.
				synchronized (QueueListening.this)
				{
					++receiving;
					++r;
				}

				try
				{
					listener.onMessage(message);
				}
				finally
				{
					synchronized (QueueListening.this)
					{
						// Example: two callbacks are running when requeue hands over the old
						// receiver. The first to finish takes r from 2 to 1 and only lowers
						// receiving. The second takes r to 0, closes that receiver with t and then
						// lowers receiving. If that reaches 0 while close(T) had stored a
						// notifier, the whole reception is closed here.
						if (0 == --r)
							try
							{
								if (null != receiver)
									close(receiver, t);
							}
							finally
							{
								if (0 == --receiving && null != notifier)
									closes(notifier);
							}
						else
							--receiving;
					}
				}
			}

			private int r;
		}

		/**
		 * Each call makes a new wrapper with its counts at zero, so a previous wrapper keeps
		 * counting only callbacks from its own receiver.
		 */
		void listen(MessageConsumer receiver, MessageListener listener) throws JMSException
		{
			QueueListener l;
			receiver.setMessageListener(l = new QueueListener(listener));
			this.listener = l;
		}

		/**
		 * Unlike QueueReception.close(JMSException), this also closes the receiver, which exists
		 * because the super constructor succeeded; the connection is left open.
		 */
		private void closes(JMSException eJMS) throws JMSException
		{
			closes();

			throw eJMS;
		}

		/**
		 * Arguments run in the reverse order of QueueReception.close(String, Exception); the
		 * selector becomes the JMSException message.
		 */
		void close(Exception eJMS, String message) throws JMSException
		{
			closes(eJMS(message, eJMS));
		}

		/**
		 * reception is set only after the listener is attached, so a failed construction never
		 * becomes the service's reception.
		 */
		protected QueueListening(Queue queue, String selector, MessageListener listener) throws JMSException
		{
			super(queue, selector);

			try
			{
				listen(receiver, listener);
			}
			catch (JMSException eJMS)
			{
				closes(eJMS);
			}
			catch (Exception eJMS)
			{
				close(eJMS, selector);
			}
			catch (Throwable fatal)
			{
				close(new Exception(fatal), selector);
			}

			reception = this;
		}

		@Override
		public final void close(T notifier)
		{
			// With callbacks running, only the notifier is stored and the last callback does the
			// close. The check and the store are one step against the callbacks' count; the close
			// itself runs outside the lock, as it waits for a callback that may just have begun.
			synchronized (this)
			{
				if (0 != receiving)
				{
					this.notifier = notifier;

					return;
				}
			}

			closes(notifier);
		}

		/**
		 * Moves the same caller's listener to a new receiver with another queue or selector. The
		 * new consumer starts delivering before the old one is closed. If the old wrapper still
		 * has callbacks running, the old receiver and notifier are handed to it to close later.
		 * Otherwise the old receiver is closed here and the closed hooks report with notifier.
		 */
		public final void requeue(Queue queue, String selector, T notifier) throws JMSException
		{
			MessageConsumer consumer = session.createReceiver(queue, selector);

			QueueListener l;
			listen(consumer, (l = this.listener).listener);

			// As in close(T), the check and the handing over are one step against l's count.
			synchronized (this)
			{
				if (0 != l.r)
				{
					l.t = notifier;
					l.receiver = receiver;
					receiver = consumer;

					return;
				}
			}

			close(receiver, notifier);
			receiver = consumer;
		}

		/**
		 * Stored by a deferred close(T); when it is non-null, the last running callback must close
		 * the reception.
		 */
		private T notifier;
	}

	/**
	 * Set by QueueListening's constructor; a plain QueueReception does not set it.
	 */
	public QueueReception reception;

	/**
	 * The QueueSender, and its session too, are closed once send returns, so all sending must
	 * finish inside the call.
	 */
	public interface Sender<R>
	{
		R send(QueueSession session, QueueSender sender, Object[] parameters) throws Exception;
	}

	/**
	 * Gets the session, queue and selector along with the open consumer, which is closed together
	 * with its session after receive returns.
	 */
	public interface Receiver<R, P>
	{
		R receive(QueueSession session, Queue queue, String selector, QueueReceiver consumer, P parameters)
			throws Exception;
	}

	interface QueueHandler<T, R>
	{
		R handle(Queue queue, QueueSession session, QueueConnection connection, T argument, Object[] parameters)
			throws Exception;
	}

	/**
	 * Connection holder handed to each QueueReception this service builds; its connection starts
	 * out null.
	 */
	public MessageService<T>.Queues queueS = new Queues();
	public static final Message MESSAGE = Reflection.pseudo(Message.class);

	/**
	 * message must be a TextMessage or a ClassCastException follows; a message without text yields
	 * null rather than an unmarshalling error.
	 */
	public static <T> T unmarshal(JAXBContext context, Object message) throws JAXBException, JMSException
	{
		String XML = ((TextMessage) message).getText();

		return null == XML ? null : (T) JAXB.unmarshal(context, XML);
	}

	/**
	 * Stores text.toString(), which for a JAXB.text result is the marshalled XML; null text throws
	 * NullPointerException.
	 */
	private static Message setMessageText(TextMessage message, Object text) throws JMSException
	{
		message.setText(text.toString());
		return message;
	}

	public static Message setMessageText(TextMessage message, JAXBContext context, Object text)
		throws JAXBException, JMSException
	{
		return setMessageText(message, JAXB.text(context, text));
	}

	public static Message createTextMessage(Session session, Object text) throws JMSException
	{
		return setMessageText(session.createTextMessage(), text);
	}

	/**
	 * Marshals before the message is created, so a JAXBException leaves no message behind.
	 */
	public static Message createTextMessage(JAXBContext context, Session session, Object text)
		throws JAXBException, JMSException
	{
		return createTextMessage(session, JAXB.text(context, text));
	}
}
