/*
 * Robolectric tests of the XML parsers. They cover how element text is mapped onto domain fields
 * (letter case, wrapper elements, unmapped subtrees, a literal "null", empty text), saving and
 * deleting XML files in the app's files directory, malformed input, and loading from a URL, where
 * only a 2xx status counts as success. Each test gets the application context in setUp, and the
 * file tests use that context's files directory.
 */
package com.selriria.library.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.selriria.library.domain.ReportResponse;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.YahooAddress;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParserTest {
	private Context context;

	@Before
	public void setUp() {
		// The file tests below write to and check this context's getFilesDir.
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void wrapperChildrenBelongToTheEnclosingObject() {
		// Quality appears both directly under ResultSet and inside Result, with different case.
		// The test expects the outer one in field Quality (87) and the inner one in quality (99),
		// with Result's children going to the same object and not to a nested one.
		YahooAddress address = (YahooAddress) new YahooAddressParser().getObject(
				"<ResultSet version='1.0'><Quality>87</Quality><Result><quality>99</quality><city>Reno</city></Result></ResultSet>");
		assertEquals("87", address.Quality);
		assertEquals("99", address.quality);
		assertEquals("Reno", address.city);
	}

	@Test
	public void fieldNamesMatchIgnoringCase() {
		// The lower-case reportid is expected to fill the value that getReportId returns.
		ReportResponse response = (ReportResponse) new ReportResponseParser().getObject(
				"<response><status>1</status><reportid>5</reportid></response>");
		assertEquals("1", response.getStatus());
		assertEquals("5", response.getReportId());
	}

	@Test
	public void elementsInsideAnUnmappedElementAreIgnored() {
		// The id 99 inside users/user must not replace the report type id 12 taken from the
		// attribute, because the subtree under an unmapped element is skipped.
		StartupData sd = (StartupData) new StartupDataParser().getObject(
				"<startup><reportTypes><reportType id='12'><users><user><id>99</id></user></users></reportType></reportTypes></startup>");
		assertEquals(Long.valueOf(12), sd.getReportTypes().getReportTypes().get(0).getId());
	}

	@Test
	public void literalNullIsKeptForStringsAndIgnoredForNumbers() {
		// For the String field reportTypeId the text "null" is kept as it is. For the numeric
		// timestamp it is dropped, so the field stays null and no parse error occurs.
		Reports reports = (Reports) new ReportParser().getObject("<reports><reportTypeId>null</reportTypeId><timestamp>null</timestamp></reports>");
		assertEquals("null", reports.getReportTypeId());
		assertNull(reports.getTimestamp());
	}

	@Test
	public void emptyTextKeepsTheDefault() {
		// An empty element leaves the field untouched: navBarColor keeps its default "669963", and
		// name stays null and does not become "".
		ReportType rt = (ReportType) new ReportTypeParser().getObject("<reportType id='1'><navBarColor/><name></name></reportType>");
		assertEquals("669963", rt.getNavBarColor());
		assertNull(rt.getName());
	}

	@Test
	public void saveIgnoresNullAndDeleteRemovesTheFile() {
		// A null argument is expected to do nothing and not throw.
		Parser.saveXml(context, null);
		SyncData sd = new SyncData("3");
		Parser.saveXml(context, sd);
		// The saved file is named by SyncData.fileName() for the id "3" and lives in the files
		// directory.
		File file = new File(context.getFilesDir(), sd.fileName());
		assertTrue(file.exists());
		Parser.deleteXml(context, sd);
		assertFalse(file.exists());
	}

	@Test
	public void malformedXmlGivesNull() throws IOException {
		// The XML written here lacks its closing tag. The test expects
		// getReportTypeFromDisk(context, "9") to read this "9.rt" file and give null instead of
		// throwing.
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "9.rt"));
		out.write("<reportType id='9'><name>Jobs</name>".getBytes("UTF-8"));
		out.close();
		assertNull(new ReportTypeParser().getReportTypeFromDisk(context, "9"));
		// A root element that no parser maps also gives null.
		assertNull(new ReportTypeParser().getObject("<unknownRoot/>"));
	}

	@Test
	public void httpStatusOtherThan2xxIsAFailure() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = "<reportType id='7'/>\n".getBytes("UTF-8");
				// The path /ok gets 200 and any other path gets 500 with the same body, so only
				// the status decides the outcome.
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 500, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals("<reportType id='7'/>", new Parser().getData(base + "/ok"));
			assertEquals(Long.valueOf(7), ((ReportType) new ReportTypeParser().getObjectFromUrl(base + "/ok")).getId());
			// A 500 reply is a failure even though its body is well-formed XML.
			assertNull(new ReportTypeParser().getObjectFromUrl(base + "/fail"));
		} finally {
			server.stop(0);
		}
	}
}
