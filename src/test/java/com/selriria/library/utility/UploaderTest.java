/*
 * Checks that Uploader.multiPartUpload returns null when the server answers with an HTTP error,
 * and that each failed attempt is counted on the Upload object under its status line. A local JDK
 * server that always answers 503 takes two uploads of one report file that saveXml writes first.
 */
package com.selriria.library.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.selriria.library.domain.Upload;
import com.selriria.library.domain.UploadReport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
	@Test
	public void anHttpErrorGivesNullAndCountsTheErrorOnTheUpload() throws IOException {
		// a server that answers every upload with 503 Service Unavailable
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getRequestBody().readAllBytes();
				// A length of -1 tells the JDK server that the response has no body.
				exchange.sendResponseHeaders(503, -1);
				exchange.close();
			}
		});
		server.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			String fn = Uploader.saveXml(context, "<Report/>", ".report.xml", null);
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/phone/photo?userId=4";
			Upload upload = new UploadReport();
			assertNull(Uploader.multiPartUpload(context, fn, url, upload));
			assertNull(Uploader.multiPartUpload(context, fn, url, upload));
			// Two failed calls on the same Upload give a count of 2 under one key, so errors build
			// up per status line across attempts.
			assertEquals("{HTTP 503 Service Unavailable=2}", upload.getErrors().toString());
		} finally {
			// Stopping in finally frees the port even when an assertion fails; 0 means no wait for
			// open exchanges.
			server.stop(0);
		}
	}
}
