package com.selriria.library.detail;

import static com.selriria.library.FormDriver.back;
import static com.selriria.library.FormDriver.field;
import static com.selriria.library.FormDriver.home;
import static com.selriria.library.FormDriver.next;
import static com.selriria.library.FormDriver.pressBack;
import static com.selriria.library.FormDriver.reportXml;
import static com.selriria.library.FormDriver.tap;
import static com.selriria.library.FormDriver.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selriria.R;
import com.selriria.backend.Backend;
import com.selriria.library.AppDriver;
import com.selriria.library.FormDriver;
import com.selriria.library.activity.detail.DetailText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Text typed in the form: a string row completed from the values the server already holds, and a text detail
 * edited on its own screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StringDetailTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppDriver.startBackend();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private Activity newIncident() {
		home().findViewById(R.id.fo_new_button).performClick();
		return next();
	}

	@Test
	public void stringOffersTheValuesAlreadyStoredInTheDetail() {
		Activity form = newIncident();
		final AutoCompleteTextView title = (AutoCompleteTextView) field(form, "Title");
		title.requestFocus();
		title.setText("leak");
		assertTrue(AppDriver.waitFor(new AppDriver.Condition() {
			public boolean holds() {
				return title.getAdapter().getCount() > 0;
			}
		}));
		ListAdapter offered = title.getAdapter();
		assertEquals(1, offered.getCount());
		assertEquals("Leaking hydrant", offered.getItem(0));
		// a tap on the suggestion in the drop-down
		title.showDropDown();
		ListView dropDown = (ListView) AppDriver.app().getLatestPopupWindow().getContentView();
		dropDown.performItemClick(dropDown.getAdapter().getView(0, null, dropDown), 0, 0);
		FormDriver.idle();
		assertEquals("Leaking hydrant", title.getText().toString());

		tap("Category");
		FormDriver.pick("Water leak");
		back();
		assertTrue(reportXml().contains("<Detail detailType=\"101\"><![CDATA[Leaking hydrant]]></Detail>"));
	}

	@Test
	public void textIsEditedOnItsOwnScreen() {
		Activity form = newIncident();
		Activity editor = tap("Description");
		assertEquals(DetailText.class, editor.getClass());
		((EditText) editor.findViewById(R.id.editedText)).setText("Water is pooling at the curb.\nThe hydrant cap is loose.");
		pressBack();
		back();

		assertEquals("Water is pooling at the curb.\nThe hydrant cap is loose.", value(form, "Description"));
		assertTrue(reportXml().contains(
				"<Detail detailType=\"108\"><![CDATA[Water is pooling at the curb.\nThe hydrant cap is loose.]]></Detail>"));
	}
}
