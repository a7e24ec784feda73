package com.seltanex.protocols.info;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.seltanex.net.ConnectionManager;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.net.ThreadPool;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The sign's information daemon serves each local connection with an InfoProtocol thread of its
 * pool. A connection can be handed to a pool thread before that thread has begun to run (the
 * sign controller connects right after the daemon starts): the thread must still negotiate it,
 * or the controller's first info request waits for ever.
 */
public class PooledInfoProtocolTest
{
	@Test(timeout = 60000)
	public void connectionHandedOverBeforeThePoolThreadRunsIsServed() throws Exception
	{
		byte[] secret = "pooled-info-test".getBytes("US-ASCII");
		DirectConnectionManager cm = new DirectConnectionManager("127.0.0.1", ConnectionManager.CONN_TYPE_INET, secret, false);
		cm.connect(null);
		InfoProtocol daemonSide = new InfoProtocol(cm, secret, true, true, false);
		ThreadPool pool = new ThreadPool(1);
		pool.setThread(0, daemonSide);
		cm.listen(c -> {
			try {
				pool.assignThread(c);
			} catch (java.io.IOException ex) {
				c.close();
			}
		}, 40001, false, null);

		InfoProtocol controllerSide = InfoProtocol.getConnection(cm);
		while (pool.availableThreadCount() > 0)
			Thread.sleep(10);
		daemonSide.setDaemon(true);
		daemonSide.start();
		controllerSide.setDaemon(true);
		controllerSide.start();

		AtomicReference<Throwable> failure = new AtomicReference<>();
		Thread request = new Thread(() -> {
			try {
				controllerSide.sendComponentInfo("display", "driver1", "127.0.0.1:1", "resolution: 48x27", "");
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		request.setDaemon(true);
		request.start();
		request.join(20000);
		assertFalse("the info request still waits for the version negotiation", request.isAlive());
		assertNull(failure.get());
	}
}
