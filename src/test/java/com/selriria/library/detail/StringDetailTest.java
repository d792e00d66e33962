/*
 * Robolectric tests of typed text. A Title autocomplete offers values the server already holds,
 * and one is chosen from its drop-down. A Description is edited on the DetailText screen. Both end
 * up in the report XML.
 */
package com.selriria.library.detail;

import static com.selriria.library.AppDriver.back;
import static com.selriria.library.AppDriver.pressBack;
import static com.selriria.library.AppDriver.startApp;
import static com.selriria.library.Form.field;
import static com.selriria.library.Form.reportXml;
import static com.selriria.library.Form.tap;
import static com.selriria.library.Form.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selriria.R;
import com.selriria.library.AppDriver;
import com.selriria.library.Form;
import com.selriria.library.activity.detail.DetailText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Text typed in the form: a string row completed from the values the server already holds, and a text detail
 * edited on its own screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StringDetailTest {
	@Rule
	public final AppDriver.BackendRule backend = new AppDriver.BackendRule();

	@Test
	public void stringOffersTheValuesAlreadyStoredInTheDetail() {
		Activity form = Form.newReport(startApp());
		final AutoCompleteTextView title = (AutoCompleteTextView) field(form, "Title");
		title.requestFocus();
		title.setText("leak");
		// Suggestions do not appear at once, so wait until the adapter holds any.
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return title.getAdapter().getCount() > 0;
			}
		}));
		ListAdapter offered = title.getAdapter();
		// Only one stored title matches "leak".
		assertEquals(1, offered.getCount());
		assertEquals("Leaking hydrant", offered.getItem(0));
		// a tap on the suggestion in the drop-down
		title.showDropDown();
		// The drop-down is the latest popup window, and its content view is the suggestion list.
		ListView dropDown = (ListView) AppDriver.app().getLatestPopupWindow().getContentView();
		dropDown.performItemClick(dropDown.getAdapter().getView(0, null, dropDown), 0, 0);
		AppDriver.idle();
		assertEquals("Leaking hydrant", title.getText().toString());

		tap("Category");
		AppDriver.pick("Water leak");
		back();
		// Detail 101 holds the title taken from the suggestion.
		assertTrue(reportXml().contains("<Detail detailType=\"101\"><![CDATA[Leaking hydrant]]></Detail>"));
	}

	@Test
	public void textIsEditedOnItsOwnScreen() {
		Activity form = Form.newReport(startApp());
		Activity editor = tap("Description");
		assertEquals(DetailText.class, editor.getClass());
		((EditText) editor.findViewById(R.id.editedText)).setText("Water is pooling at the curb.\nThe hydrant cap is loose.");
		// pressBack leaves the editor with its text kept, and back settles on the form.
		pressBack();
		back();

		assertEquals("Water is pooling at the curb.\nThe hydrant cap is loose.", value(form, "Description"));
		// The line break is kept as is inside the CDATA.
		assertTrue(reportXml().contains(
				"<Detail detailType=\"108\"><![CDATA[Water is pooling at the curb.\nThe hydrant cap is loose.]]></Detail>"));
	}
}
