/*
 * Runs MessageService against an in-memory ActiveMQ broker that lives for the whole class, so each
 * test uses its own queue names to keep leftover messages apart. Notes travel as JAXB text
 * messages with a kind property that selectors filter on. The tests cover one-off send and
 * receive, a QueueReception moved to another queue, QueueListening callbacks that close or requeue
 * from inside the listener, and cleanup after a bad selector.
 */
package com.ah.common.util.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.TextMessage;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.annotation.XmlRootElement;

import com.ah.common.util.dataobjects.JAXB;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessageServiceTest
{
	@XmlRootElement
	public static class Note
	{
		public String text;
	}

	private static final JAXBContext CONTEXT = JAXB.context(Note.class);
	private static BrokerService broker;
	private static ActiveMQConnectionFactory factory;

	@BeforeClass
	public static void start() throws Exception
	{
		broker = new BrokerService();
		broker.setBrokerName("messages");
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.start();
		// create=false makes the vm transport attach to the broker started above rather than
		// create one of its own.
		factory = new ActiveMQConnectionFactory("vm://messages?create=false");
	}

	@AfterClass
	public static void stop() throws Exception
	{
		broker.stop();
	}

	private static QueueConnection connection() throws JMSException
	{
		QueueConnection connection = factory.createQueueConnection();
		// Consumers get no messages until their connection is started, so every connection is
		// started here before use.
		connection.start();
		return connection;
	}

	private static void send(Queue queue, String kind, String text) throws Exception
	{
		Note note = new Note();
		note.text = text;
		QueueConnection connection = connection();

		MessageService.send(connection, queue, (session, sender, parameters) ->
		{
			Message message = MessageService.createTextMessage(CONTEXT, session, note);
			message.setStringProperty("kind", kind);
			sender.send(message);
			return null;
		});
		connection.close();
	}

	private static String receive(Queue queue, String selector) throws Exception
	{
		QueueConnection connection = connection();

		try
		{
			// The receiver lambda waits on the consumer for the passed timeout of 1000 ms, so
			// finding nothing costs one second and returns null.
			return text(MessageService.receive(connection, queue, (session, queue_, selector_, consumer, timeout) -> consumer.receive((Long) timeout), selector, 1000L));
		}
		finally
		{
			connection.close();
		}
	}

	private static String text(Message message) throws Exception
	{
		return null == message ? null : MessageService.<Note>unmarshal(CONTEXT, message).text;
	}

	@Test
	public void sendAndReceiveWithSelector() throws Exception
	{
		Queue queue = new ActiveMQQueue("send");
		send(queue, "b", "other");
		send(queue, "a", "note");

		// The kind b note was sent first, yet the selector skips it. A second try finds no other
		// kind a note and gives null, and with no selector the skipped note is still there.
		assertEquals("note", receive(queue, "kind = 'a'"));
		assertNull(receive(queue, "kind = 'a'"));
		assertEquals("other", receive(queue, null));
	}

	static class Service extends MessageService<String>
	{
		final BlockingQueue<String> closed = new LinkedBlockingQueue<>();

		Service() throws JMSException
		{
			// Each Service gets its own started connection, which invalidSelectorLeavesNoSession
			// inspects.
			queueS = new Queues(connection());
		}

		@Override
		protected void closed(String notifier)
		{
			closed.add(notifier);
		}
	}

	@Test
	public void receptionRequeues() throws Exception
	{
		Queue from = new ActiveMQQueue("from"), to = new ActiveMQQueue("to");
		Service service = new Service();
		MessageService<String>.QueueReception reception = service.new QueueReception(from, "kind = 'a'");

		send(from, "b", "other");
		send(from, "a", "first");
		assertEquals("first", text(reception.receiver.receive(1000)));

		// After requeue with a null selector the receiver reads from to and takes any kind, while
		// a kind a note sent to from stays there for a plain receive.
		reception.requeue(to, null);
		send(to, "b", "moved");
		assertEquals("moved", text(reception.receiver.receive(1000)));
		send(from, "a", "left");
		assertEquals("left", receive(from, "kind = 'a'"));

		reception.close("closed");
		assertEquals("closed", service.closed.poll());
		assertTrue(service.closed.isEmpty());
	}

	private static MessageService<String>.QueueListening listen(Service service, Queue queue, String selector, BlockingQueue<String> texts, Queue requeue) throws JMSException
	{
		MessageListener listener = message ->
		{
			try
			{
				String text = text(message);
				// The listening is looked up through service.reception on each call, because the
				// lambda is created before the QueueListening exists.
				MessageService<String>.QueueListening listening = (MessageService<String>.QueueListening) service.reception;

				if ("close".equals(text))
					listening.close("closed");
				else if ("requeue".equals(text))
					listening.requeue(requeue, null, "requeued");

				// The closed count appended here shows whether closed had already run inside the
				// callback; 0 after close or requeue means the notice comes only after the
				// callback returns.
				texts.add(text + service.closed.size());
			}
			catch (Exception e)
			{
				// Errors go into texts so they show up in the test's assertions instead of being
				// lost on the delivery thread.
				texts.add(e.toString());
			}
		};

		return service.new QueueListening(queue, selector, listener);
	}

	@Test
	public void listeningDefersCloseToCallbackEnd() throws Exception
	{
		Queue queue = new ActiveMQQueue("listen");
		Service service = new Service();
		BlockingQueue<String> texts = new LinkedBlockingQueue<>();
		listen(service, queue, "kind = 'a'", texts, null);

		send(queue, "b", "other");
		send(queue, "a", "one");
		send(queue, "a", "close");

		// The kind b note is never delivered. one0 and close0 arrive, then a single closed notice,
		// and other is still on the queue once listening has stopped.
		assertEquals("one0", texts.poll(5, TimeUnit.SECONDS));
		assertEquals("close0", texts.poll(5, TimeUnit.SECONDS));
		assertEquals("closed", service.closed.poll(5, TimeUnit.SECONDS));
		assertNull(service.closed.poll(200, TimeUnit.MILLISECONDS));
		assertEquals("other", receive(queue, null));
	}

	@Test
	public void listeningRequeuesFromCallback() throws Exception
	{
		Queue from = new ActiveMQQueue("listenFrom"), to = new ActiveMQQueue("listenTo");
		Service service = new Service();
		BlockingQueue<String> texts = new LinkedBlockingQueue<>();
		listen(service, from, null, texts, to);

		send(from, "a", "requeue");
		assertEquals("requeue0", texts.poll(5, TimeUnit.SECONDS));
		// Polling removes the requeued notice, so the next callback, now on to, again appends 0.
		assertEquals("requeued", service.closed.poll(5, TimeUnit.SECONDS));

		send(to, "a", "there");
		assertEquals("there0", texts.poll(5, TimeUnit.SECONDS));
		assertTrue(service.closed.isEmpty());
	}

	@Test
	public void invalidSelectorLeavesNoSession() throws Exception
	{
		Service service = new Service();

		try
		{
			service.new QueueReception(new ActiveMQQueue("invalid"), "kind = ");
			fail();
		}
		catch (JMSException eJMS)
		{
			// getSessions is not public, so reflection opens it to check that the failed
			// QueueReception left no session on the connection.
			Method sessions = ActiveMQConnection.class.getDeclaredMethod("getSessions");
			sessions.setAccessible(true);

			assertTrue(((List) sessions.invoke(service.queueS.connection)).isEmpty());
		}
	}
}
