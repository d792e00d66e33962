package com.selriria.library.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selriria.library.domain.Upload;
import com.selriria.library.domain.UploadReport;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
	private HttpServer server;
	private String contentType;
	private String body;
	private int status = 200;

	@Before
	public void setUp() throws IOException {
		// a server that keeps what it was sent and answers with the status set by the test
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				for (int b = in.read(); b != -1; b = in.read()) {
					bytes.write(b);
				}
				body = bytes.toString("UTF-8");
				byte[] reply = "<success/>".getBytes("UTF-8");
				exchange.sendResponseHeaders(status, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/phone/photo?userId=4";
	}

	@Test
	public void theFileGoesAsTheMultipartFieldFileAndTheReplyIsReturned() {
		Context context = RuntimeEnvironment.getApplication();
		String fn = Uploader.saveXml(context, "<Report reportType=\"1\"/>", ".report.xml", null);
		assertEquals("<success/>", Uploader.multiPartUpload(context, fn, url()));
		assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
		String boundary = contentType.substring("multipart/form-data; boundary=".length());
		assertEquals("--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fn + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n"
				+ "<Report reportType=\"1\"/>\r\n"
				+ "--" + boundary + "--\r\n", body);
	}

	@Test
	public void anHttpErrorOrNoServerGivesNullAndCountsTheErrorOnTheUpload() {
		Context context = RuntimeEnvironment.getApplication();
		String fn = Uploader.saveXml(context, "<Report/>", ".report.xml", null);
		Upload upload = new UploadReport();
		status = 503;
		assertNull(Uploader.multiPartUpload(context, fn, url(), upload));
		assertNull(Uploader.multiPartUpload(context, fn, url(), upload));
		server.stop(0);
		assertNull(Uploader.multiPartUpload(context, fn, url(), upload));
		assertEquals(2, upload.getErrors().size());
		assertEquals(Long.valueOf(2), upload.getErrors().get("HTTP 503 Service Unavailable"));
		assertTrue(upload.getErrors().toString(), upload.getErrors().toString().contains("java.net.ConnectException"));
	}
}
