package com.selriria.library.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.selriria.library.domain.Address;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.DateDetails;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.GeonamesAddress;
import com.selriria.library.domain.PunchClockStatus;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportResponse;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.domain.StartupData;
import com.selriria.library.domain.SyncData;
import com.selriria.library.domain.SyncReportType;
import com.selriria.library.domain.TaskType;
import com.selriria.library.domain.User;
import com.selriria.library.domain.UserProfile;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.domain.YahooAddress;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;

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
		context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void reportTypeRoundTrip() {
		String xml = "<reportType id='7'><name>Jobs</name><type>record</type><mayCreate>true</mayCreate><wizard>false</wizard>"
				+ "<detailType id='1'><name>Root</name><type>inline</type><detailTypes>"
				+ "<detailType id='2'><name>Kind</name><type>selectOne</type>"
				+ "<constraints><constraint><type>minChars</type><value>3</value></constraint></constraints>"
				+ "<defaults><default><field>3</field><value>Big</value></default></defaults>"
				+ "<detailTypes><detailType id='3'><name>Size</name><type>string</type></detailType></detailTypes>"
				+ "</detailType></detailTypes></detailType>"
				+ "<users><user><id>5</id><name>Ann</name><roles>ROLE_USER,ROLE_ADMIN</roles><performer>true</performer></user></users>"
				+ "<taskTypes><taskType><id>8</id><name>Visit</name><schedule>true</schedule></taskType></taskTypes>"
				+ "<statusIcons><statusIcon><status>open</status><iconFileName>open.png</iconFileName></statusIcon></statusIcons>"
				+ "</reportType>";
		Parser.saveXml(context, (ReportType) new ReportTypeParser().getObject(xml));

		ReportType rt = new ReportTypeParser().getReportTypeFromDisk(context, "7");
		assertEquals(Long.valueOf(7), rt.getId());
		assertEquals("record", rt.getType());
		assertEquals(Boolean.TRUE, rt.getMayCreate());
		assertEquals(Boolean.FALSE, rt.getWizard());
		DetailType kind = rt.getDetailType().getDetailTypes().get(0);
		assertEquals(Long.valueOf(2), kind.getId());
		assertEquals("3", kind.findConstraint("minChars"));
		assertEquals("3", kind.getDefaults().get(0).getField());
		assertEquals("Big", kind.getDefaults().get(0).getValue());
		assertEquals("Size", kind.getDetailTypes().get(0).getName());
		User ann = rt.getUsers().findUser("5");
		assertTrue(ann.hasRole("ROLE_ADMIN"));
		assertEquals(Boolean.TRUE, ann.getPerformer());
		TaskType visit = rt.getTaskTypes().getTaskTypes().get(0);
		assertEquals("Visit", visit.getName());
		assertEquals(Boolean.TRUE, visit.getSchedule());
		assertEquals("open.png", rt.getStatusIcons().getStatusIcons().get(0).getIconFileName());
	}

	@Test
	public void startupDataRoundTrip() {
		String xml = "<startup><user>12</user><username>ann</username><appName>Smith & Sons</appName><registered>true</registered>"
				+ "<restarts>3</restarts><reportType>12</reportType>"
				+ "<punchClockStatuses><punchClockStatus><id>1</id><name>On duty</name><color>00FF00</color><onTheClock>true</onTheClock>"
				+ "</punchClockStatus></punchClockStatuses>"
				+ "<reportTypes><reportType id='12'><name>Jobs</name><type>record</type><mayCreate>true</mayCreate></reportType></reportTypes>"
				+ "</startup>";
		Parser.saveXml(context, (StartupData) new StartupDataParser().getObject(xml));

		StartupData sd = new StartupDataParser().getStartupDataFromDisk(context, StartupData.fileName("12"));
		assertEquals("12", sd.getReportType());
		assertEquals("ann", sd.getUsername());
		assertEquals("Smith & Sons", sd.getAppName());
		assertEquals(Boolean.TRUE, sd.getRegistered());
		assertEquals(Integer.valueOf(3), sd.getRestarts());
		ReportType rt = sd.getReportTypes().getReportTypes().get(0);
		assertEquals(Long.valueOf(12), rt.getId());
		assertEquals("Jobs", rt.getName());
		PunchClockStatus onDuty = sd.getPunchClockStatuses().getPunchClockStatuses().get(0);
		assertEquals("00FF00", onDuty.getColor());
		assertEquals("true", onDuty.getOnTheClock());
	}

	@Test
	public void syncDataRoundTrip() {
		String xml = "<syncData><userId>12</userId><userVersion>4</userVersion><syncReportTypes>"
				+ "<syncReportType id=\"12\"><reportTypeVersion>3</reportTypeVersion><reportsVersion>-1</reportsVersion></syncReportType>"
				+ "</syncReportTypes></syncData>";
		Parser.saveXml(context, (SyncData) new SyncDataParser().getObject(xml));

		SyncData sd = new SyncDataParser().fromDisk(context, new SyncData("12").fileName());
		assertEquals("4", sd.getUserVersion());
		assertNull(sd.getDontRun());
		SyncReportType srt = sd.getSyncReportTypes().getSyncReportTypes().get(0);
		assertEquals(Long.valueOf(12), srt.getId());
		assertEquals("3", srt.getReportTypeVersion());
		assertFalse(srt.hasReportsVersion());
	}

	@Test
	public void settingsRoundTrip() {
		UserSettings settings = new UserSettings("12");
		settings.setHomeScreen(2);
		settings.setStayLoggedIn(false);
		settings.setReportTypeId("7");
		Parser.saveXml(context, settings);

		UserSettings read = new SettingsParser().getSettings(context, "12");
		assertEquals(Integer.valueOf(2), read.getHomeScreen());
		assertFalse(read.isStayLoggedIn());
		assertEquals("7", read.getReportTypeId());
		assertNull(read.getScope());
	}

	@Test
	public void userProfileRoundTrip() {
		UserProfile profile = new UserProfile();
		profile.setId("12");
		profile.setPassWord("a<b");
		profile.setAppVersion("3");
		Parser.saveXml(context, profile);

		UserProfile read = new UserProfileParser().getUserProfile(context);
		assertEquals("12", read.getId());
		assertEquals("a<b", read.getPassWord());
		assertEquals("3", read.getAppVersion());
	}

	@Test
	public void reportsRoundTrip() {
		String xml = "<reports><qty>40</qty><off>20</off><reportTypeId>12</reportTypeId>"
				+ "<report id='5'><counter>A-5</counter><reportType>12</reportType>"
				+ "<details><detail><detailType>2</detailType><value>x</value>"
				+ "<details><detail><detailType>3</detailType><value>y</value></detail></details></detail></details>"
				+ "<polygonPoints><polygonPoint>1,2</polygonPoint><polygonPoint>3,4</polygonPoint></polygonPoints>"
				+ "</report></reports>";
		Reports parsed = (Reports) new ReportParser().getObject(xml);
		assertEquals(Long.valueOf(40), parsed.getQty());
		assertEquals(Long.valueOf(20), parsed.getOff());
		Parser.saveXml(context, parsed);

		Reports reports = new ReportParser().getFullReportsFromDisk(context, "12");
		assertEquals("12", reports.getReportTypeId());
		Report report = reports.getReports().get(0);
		assertEquals("5", report.getId());
		assertEquals("A-5", report.getCounter());
		assertEquals("12", report.getReportType());
		assertEquals("y", report.findDetail("3").getValue());
		assertEquals(Arrays.asList("1,2", "3,4"), report.getPolygonPoints());
	}

	@Test
	public void renamedContainerFillsTheRenamedList() {
		DetailType dt = (DetailType) new ReportTypeParser().getObject(
				"<detailType id='2'><constraints><constraint><type>minChars</type><value>3</value></constraint></constraints></detailType>");
		assertEquals("minChars", dt.getConstraints_().get(0).getType());
	}

	@Test
	public void wrapperChildrenBelongToTheEnclosingObject() {
		YahooAddress address = (YahooAddress) new YahooAddressParser().getObject(
				"<ResultSet version='1.0'><Quality>87</Quality><Result><quality>99</quality><city>Reno</city></Result></ResultSet>");
		assertEquals("87", address.Quality);
		assertEquals("99", address.quality);
		assertEquals("Reno", address.city);
	}

	@Test
	public void fieldNamesMatchIgnoringCase() {
		ReportResponse response = (ReportResponse) new ReportResponseParser().getObject(
				"<response><status>1</status><reportid>5</reportid></response>");
		assertEquals("1", response.getStatus());
		assertEquals("5", response.getReportId());
	}

	@Test
	public void childObjectGoesToTheFieldOfItsName() {
		DateDetails dds = (DateDetails) new DateDetailsParser().getObject("<dateDetails><dateDetail><id>9</id><completed>true</completed>"
				+ "<report id='5'><counter>A-5</counter></report></dateDetail></dateDetails>");
		DateDetail dd = dds.getDateDetails().get(0);
		assertTrue(dd.isCompleted());
		assertEquals("5", dd.getReport().getId());
	}

	@Test
	public void elementsInsideAnUnmappedElementAreIgnored() {
		StartupData sd = (StartupData) new StartupDataParser().getObject(
				"<startup><reportTypes><reportType id='12'><users><user><id>99</id></user></users></reportType></reportTypes></startup>");
		assertEquals(Long.valueOf(12), sd.getReportTypes().getReportTypes().get(0).getId());
	}

	@Test
	public void literalNullIsKeptForStringsAndIgnoredForNumbers() {
		Reports reports = (Reports) new ReportParser().getObject("<reports><reportTypeId>null</reportTypeId><timestamp>null</timestamp></reports>");
		assertEquals("null", reports.getReportTypeId());
		assertNull(reports.getTimestamp());
	}

	@Test
	public void emptyTextKeepsTheDefault() {
		ReportType rt = (ReportType) new ReportTypeParser().getObject("<reportType id='1'><navBarColor/><name></name></reportType>");
		assertEquals("669963", rt.getNavBarColor());
		assertNull(rt.getName());
	}

	@Test
	public void addressRoundTrip() {
		Address address = new Address();
		address.setStreet("12 Main St");
		address.setCity("Ontario");
		assertEquals(address.toString(), new AddressParser().getAddress(address.toXML()).toString());
	}

	@Test
	public void geonamesReply() {
		GeonamesAddress nearest = (GeonamesAddress) new GeonamesParser().getObject(
				"<geonames><address><street>Main St</street><streetNumber>12</streetNumber><lat>37.45</lat></address></geonames>");
		assertEquals("Main St", nearest.street);
		assertEquals("37.45", nearest.lat);
	}

	@Test
	public void autoCompleteReply() {
		AutoCompleteParser.AutoComplete autoComplete = (AutoCompleteParser.AutoComplete) new AutoCompleteParser().getObject(
				"<autoComplete><values><value>Ann</value><value>Anna</value></values></autoComplete>");
		assertEquals(Arrays.asList("Ann", "Anna"), autoComplete.values);
	}

	@Test
	public void saveIgnoresNullAndDeleteRemovesTheFile() {
		Parser.saveXml(context, null);
		SyncData sd = new SyncData("3");
		Parser.saveXml(context, sd);
		File file = new File(context.getFilesDir(), sd.fileName());
		assertTrue(file.exists());
		Parser.deleteXml(context, sd);
		assertFalse(file.exists());
	}

	@Test
	public void missingOrUnreadableFileGivesNull() {
		assertNull(new ReportTypeParser().getObject(new File(context.getFilesDir(), "404.rt").toURI()));
		assertTrue(new File(context.getFilesDir(), "8.rt").mkdir());
		assertNull(new ReportTypeParser().getReportTypeFromDisk(context, "8"));
	}

	@Test
	public void malformedXmlGivesNull() throws IOException {
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "9.rt"));
		out.write("<reportType id='9'><name>Jobs</name>".getBytes("UTF-8"));
		out.close();
		assertNull(new ReportTypeParser().getReportTypeFromDisk(context, "9"));
		assertNull(new ReportTypeParser().getObject("<unknownRoot/>"));
	}

	@Test
	public void unreachableUrl() {
		String url = "http://127.0.0.1:1/reportType/xmlShow?id=7";
		assertNull(new ReportTypeParser().getObjectFromUrl(url));
		try {
			new ReportTypeParser().getObjectFromUrlRaw(url);
			fail();
		} catch (Exception expected) {
		}
	}

	@Test
	public void httpStatusOtherThan2xxIsAFailure() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = "<reportType id='7'/>\n".getBytes("UTF-8");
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
			assertNull(new ReportTypeParser().getObjectFromUrl(base + "/fail"));
		} finally {
			server.stop(0);
		}
	}
}
