/*
 * Exercises the Location detail's map screen with a shadowed geocoder that knows three Riverton
 * addresses. A GPS fix on the first address makes a new report's Location row settle on 130 Water
 * St. The tests move the map and Update, edit the address by hand with and without a lookup, and
 * recreate the screen with the edit dialog open. They also copy a nearby site from the list and
 * cover a failed site fetch and a failing geocoder. Results are checked on screen, in the form
 * row, in the working value and in the submitted XML.
 */
package com.selriria.library.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.Form;
import com.selriria.library.activity.ViewReport;
import com.selriria.library.detail.Location;
import com.selriria.library.domain.UserSettings;
import com.selriria.library.utility.DeviceGeocoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class SetLocationTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();
	private Activity home;

	@Before
	public void setUp() throws Exception {
		// Resets the shadow geocoder first, so what one test set, such as the failing mode, does
		// not carry into the next.
		DeviceGeocoder.reset();
		DeviceGeocoder.know("130", "Water St", "Riverton", "Oregon", "97201", 45.5240, -122.6752);
		DeviceGeocoder.know("900", "Hilltop Rd", "Riverton", "Oregon", "97210", 45.5350, -122.6500);
		DeviceGeocoder.know("44", "Oak Ave", "Riverton", "Oregon", "97204", 45.5201, -122.6801);
		// The fix matches the Water St entry exactly, which is why each test first waits for that
		// address in the row.
		AppDriver.gps(45.5240, -122.6752);
		home = AppDriver.startApp();
	}

	@Test
	public void updateFindsTheAddressUnderTheCrossAndItGoesWithTheReport() throws Exception {
		Activity form = Form.newReport(home);
		Form.fillIncident(form);
		waitForRow(form, "130 Water St, Riverton, Oregon 97201");
		final SetLocation set = (SetLocation) Form.tap("Location");
		assertEquals("130 Water St, Riverton, Oregon 97201", address(set));
		assertEquals(new LatLng(45.5240, -122.6752), Form.map(set).getCameraPosition().target);

		// Moving the camera to the Hilltop Rd coordinates and choosing Update looks up the address
		// under the new map centre.
		Form.map(set).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(45.5350, -122.6500)));
		AppDriver.menu(R.id.update);
		waitForAddress(set, "900 Hilltop Rd, Riverton, Oregon 97210");
		AppDriver.pressBack();
		AppDriver.back();
		assertTrue(AppDriver.texts(Form.row(form, "Location")).contains("900 Hilltop Rd, Riverton, Oregon 97210"));

		String report = Form.submit();
		// Coordinates are written as 45.535 and -122.65, without the trailing zeros of the 45.5350
		// and -122.6500 literals. copyFrom is empty because no site was copied.
		assertTrue(report, report.contains("<detail><detailType>103</detailType><value><![CDATA[<address><streetNumber>900</streetNumber>"
				+ "<streetName>Hilltop Rd</streetName><city>Riverton</city><state>Oregon</state><zipCode>97210</zipCode>"
				+ "<latitude>45.535</latitude><longitude>-122.65</longitude><copyFrom></copyFrom></address>]]></value>"));
	}

	@Test
	public void editAddressSetsTheAddressAndFindsItOnTheMap() throws Exception {
		Activity form = Form.newReport(home);
		waitForRow(form, "130 Water St, Riverton, Oregon 97201");
		SetLocation set = (SetLocation) Form.tap("Location");
		AppDriver.menu(R.id.editAddr);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("130", ((EditText) dialog.findViewById(R.id.number)).getText().toString());
		Spinner states = (Spinner) dialog.findViewById(R.id.state);
		assertEquals("Oregon", states.getSelectedItem().toString());

		((EditText) dialog.findViewById(R.id.number)).setText("44");
		((EditText) dialog.findViewById(R.id.street)).setText("Oak Ave");
		((EditText) dialog.findViewById(R.id.zipCode)).setText("97204");
		// setAddressGPS looks the typed address up, so the map jumps to the 44 Oak Ave entry at
		// 45.5201, -122.6801 and the dialog closes.
		dialog.findViewById(R.id.setAddressGPS).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!dialog.isShowing());
		assertEquals("44 Oak Ave, Riverton, Oregon 97204", address(set));
		assertEquals(new LatLng(45.5201, -122.6801), Form.map(set).getCameraPosition().target);

		AppDriver.menu(R.id.editAddr);
		shadowOf(Looper.getMainLooper()).idle();
		dialog = ShadowDialog.getLatestDialog();
		states = (Spinner) dialog.findViewById(R.id.state);
		AppDriver.select(states, "Washington");
		// setAddress changes only the text. After switching to Washington, the coordinates stay
		// those of the earlier lookup, as the final value check shows.
		dialog.findViewById(R.id.setAddress).performClick();
		assertEquals("44 Oak Ave, Riverton, Washington 97204", address(set));

		AppDriver.pressBack();
		AppDriver.back();
		assertTrue(AppDriver.texts(Form.row(form, "Location")).contains("44 Oak Ave, Riverton, Washington 97204"));
		assertTrue(location(form).getValue(), location(form).getValue().contains("<state>Washington</state><zipCode>97204</zipCode>"
				+ "<latitude>45.5201</latitude><longitude>-122.6801</longitude>"));
	}

	@Test
	public void editAddressOutlivesARotation() throws Exception {
		Activity form = Form.newReport(home);
		waitForRow(form, "130 Water St, Riverton, Oregon 97201");
		Activity set = Form.tap("Location");
		AppDriver.menu(R.id.editAddr);
		// Recreating the screen with the dialog open must bring the dialog back with its fields,
		// so the dialog is read again from ShadowDialog.
		AppDriver.controller(set).recreate();
		set = AppDriver.top();
		AppDriver.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Water St", ((EditText) dialog.findViewById(R.id.street)).getText().toString());
		((EditText) dialog.findViewById(R.id.number)).setText("44");
		((EditText) dialog.findViewById(R.id.street)).setText("Oak Ave");
		dialog.findViewById(R.id.setAddress).performClick();
		// Only number and street were changed, so the zip 97201 loaded into the dialog stays in
		// the result.
		assertEquals("44 Oak Ave, Riverton, Oregon 97201", address(set));
	}

	@Test
	public void aNearbySitePickedFromTheListIsCopiedIntoTheForm() throws Exception {
		Activity form = Form.newReport(home);
		Form.fillRequired(form);
		final SetLocation set = selectNorthPumpStation(form);
		// After Select, the test waits for SetLocation to be finishing before going back to the
		// form.
		AppDriver.back();
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return set.isFinishing();
			}
		});
		AppDriver.back();

		assertTrue(AppDriver.texts(Form.row(form, "Location")).contains("120 Water St, Riverton, OR 97201"));
		assertTrue(AppDriver.texts(Form.row(form, "Site")).contains("North Pump Station"));
		Form.fillReporter();
		String report = Form.submit();
		// The copyFrom of 501 and these coordinates come from the picked site, not from the Water
		// St fix.
		assertTrue(report, report.contains("<latitude>45.5231</latitude><longitude>-122.6765</longitude><copyFrom>501</copyFrom>"));
		assertTrue(report, report.contains("<detail><detailType>301</detailType><value><![CDATA[North Pump Station]]></value>"));
	}

	@Test
	public void aSiteThatCouldNotBeFetchedIsNotFetchedAgainOnEachResume() throws Exception {
		Activity form = Form.newReport(home);
		SetLocation set = selectNorthPumpStation(form);
		// Stopping the backend before leaving the site's view makes the fetch that follows fail,
		// which the toast confirms.
		backend.stop();
		AppDriver.back();
		AppDriver.toast("Connectivity issue.");
		// Shown dialogs are counted before the pause and resume. An equal count afterwards means
		// the resume showed nothing new.
		int dialogs = ShadowDialog.getShownDialogs().size();
		AppDriver.controller(set).pause();
		AppDriver.controller(set).resume();
		AppDriver.idle();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void updateWhenTheGeocoderFailsOpensEditAddress() throws Exception {
		Activity form = Form.newReport(home);
		waitForRow(form, "130 Water St, Riverton, Oregon 97201");
		((AppOrderApplication) form.getApplication()).getSettings().setReverseGeocoder(UserSettings.REV_GEO_GOOGLE);
		DeviceGeocoder.setWorking(false);
		SetLocation set = (SetLocation) Form.tap("Location");
		AppDriver.menu(R.id.update);
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				Dialog d = ShadowDialog.getLatestDialog();
				// The edit dialog is told apart from other dialogs by its setAddress button.
				return d != null && d.isShowing() && d.findViewById(R.id.setAddress) != null;
			}
		}));
		assertEquals("Water St", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.street)).getText().toString());
	}

	// Location, Update, the List of nearby sites, North Pump Station; its view is left on Select
	private static SetLocation selectNorthPumpStation(Activity form) {
		waitForRow(form, "130 Water St, Riverton, Oregon 97201");
		final SetLocation set = (SetLocation) Form.tap("Location");
		AppDriver.menu(R.id.update);
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				// Waits until the map holds three markers after Update, before the List action is
				// looked at.
				return Form.map(set).getMarkers().size() == 3;
			}
		});

		// the List action shows once there is more than one site nearby
		shadowOf(Looper.getMainLooper()).idle();
		// The menu is read from the activity's optionsMenu field, and its List item is passed
		// straight to onOptionsItemSelected.
		MenuItem listItem = ((Menu) ReflectionHelpers.getField(set, "optionsMenu")).findItem(R.id.list);
		assertTrue(listItem.isVisible());
		set.onOptionsItemSelected(listItem);
		ListView list = (ListView) set.findViewById(R.id.list);
		shadowOf(Looper.getMainLooper()).idle();
		AppDriver.pick(list, "North Pump Station");
		// Picking a site opens it in ViewReport. Select is chosen only once its details show the
		// site name.
		final Activity view = AppDriver.next();
		assertEquals(ViewReport.class, view.getClass());
		AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return AppDriver.texts(view.findViewById(R.id.listDetail)).contains("North Pump Station");
			}
		});
		AppDriver.menu(R.id.select);
		return set;
	}

	private static String address(Activity set) {
		return ((TextView) set.findViewById(R.id.address)).getText().toString();
	}

	private static Location location(Activity form) {
		return (Location) Form.working(form, "location");
	}

	/**
	 * The result of waitFor is asserted, so the test fails when waitFor returns false.
	 */
	private static void waitForRow(final Activity form, final String text) {
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return AppDriver.texts(Form.row(form, "Location")).contains(text);
			}
		}));
	}

	private static void waitForAddress(final Activity set, final String text) {
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return text.equals(address(set));
			}
		}));
	}
}
