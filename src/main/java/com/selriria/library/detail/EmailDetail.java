/*
 * Shows a string detail that holds an email address as a review row, and its send button opens a
 * mail chooser addressed to that value. When the inherited details list has entries, the button
 * first offers "Blank" plus one entry per template detail. A chosen template's name becomes the
 * subject, and its description becomes the body after fillInTemplate substitutes its placeholders.
 * fillInTemplate reads from this detail's parent and from the application's working report. When
 * editing, the inherited row is switched to an email-address keyboard.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class EmailDetail extends StringDetail {
	private static final String TAG = EmailDetail.class.toString();
	
	public EmailDetail(DetailType detailType) {
		super(detailType);
	}
	
	
	@Override
	public List<View> getReview(final SherlockFragmentActivity activity) {
		// Builds a single row from detail_edit_row with a bold name, a required marker only when
		// isRequired, the current value text and a send button.
		ViewGroup row = (ViewGroup) View.inflate(activity, R.layout.detail_edit_row, null);
		
		((TextView) row.findViewById(R.id.name)).setText(getDetailType().getName());
		((TextView) row.findViewById(R.id.name)).setTypeface(Typeface.DEFAULT_BOLD);
		if (isRequired()) {
			row.findViewById(R.id.required).setVisibility(View.VISIBLE);
		}
		((TextView) row.findViewById(R.id.value)).setText(getValueText(activity));

		ImageButton ib = (ImageButton) row.findViewById(R.id.button);
		ib.setImageResource(android.R.drawable.ic_menu_send);
		
		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no templates the dialog is skipped and a message with no subject or body is
				// composed directly.
				if (details.size() > 0) {				
					ArrayList<String> items_ = new ArrayList<String>();
					// Index 0 is reserved for the blank choice, so dialog position n maps to
					// details.get(n-1); for example, tapping index 1 picks the first template.
					items_.add("Blank");
					for (DetailTypeWrapper dtw: details) {
						items_.add(dtw.getDetailType().getName());
					}
					final CharSequence[] items = items_.toArray(new CharSequence[items_.size()]);
				    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				    builder.setTitle("Template");
				    builder.setItems(items, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int item) {
				        	if (item==0) {
								createEmail(activity, null, null);				        		
				        	} else {
				        		DetailType dt = details.get(item-1).getDetailType();
								Log.d(TAG, dt.getName() + " " + dt.getDescription());
								createEmail(activity, dt.getName(), fillInTemplate(dt.getDescription(), activity));
				        	}
				        }
				    });
				    AlertDialog alert = builder.create();
					alert.show();
				} else {
					createEmail(activity, null, null);
				}
			}
		});

		List<View> ret = new ArrayList<View>();
		ret.add(row);
		return ret;
	}
	
	/**
	 * Placeholders are resolved in this order: "#mvalue#N" from this detail's parent,
	 * "#description#N" and "#value#N" from the working report's detail wrappers, then
	 * "#userRealName#", then "#name#" for each date detail of the report. Each loop reads the id
	 * after the first remaining marker and replaces every occurrence of that marker plus id, so
	 * the next indexOf finds another id or ends the loop.
	 */
	private String fillInTemplate(String template, Activity activity) {
		AppOrderApplication app = ((AppOrderApplication) activity.getApplication());
		int at;
		while ((at = template.indexOf("#mvalue#")) >= 0) {
			// The delimiter is any run of non-digits, so nextLong reads the digit run right after
			// the marker; for "#mvalue#12 km" it yields 12.
			java.util.Scanner scan = new java.util.Scanner(template.substring(at + "#mvalue#".length())).useDelimiter("\\D+");
			Long id_s = scan.nextLong();
			Log.i(TAG, "id_s:" + id_s);
			String s = "NOT FOUND";
			DetailTypeWrapper dt = parent.findDetailTypeById(id_s);
			if (dt != null) {
				s = dt.getValueText(activity);
			}				
			// The negative lookahead stops id 1 from matching inside "#mvalue#12".
			// quoteReplacement keeps a "$" or "\" in a value from being read as a group reference.
			// Ids that cannot be resolved become "NOT FOUND".
			template = template.replaceAll("#mvalue#" + id_s + "(?!\\d)", java.util.regex.Matcher.quoteReplacement(s));
		}
		while ((at = template.indexOf("#description#")) >= 0) {
			java.util.Scanner scan = new java.util.Scanner(template.substring(at + "#description#".length())).useDelimiter("\\D+");
			Long id_s = scan.nextLong();
			Log.i(TAG, "id_s:" + id_s);
			String s = "NOT FOUND";
			if (app.getWorkingReportType().getReport() != null) {
				DetailTypeWrapper dtw = app.getWorkingReportType().getReport().getDetailWrappers();
				DetailTypeWrapper dt = dtw.findDetailTypeById(id_s);
				if (dt != null) {
					// Uses the value plus its description, which is what separates #description#
					// from #value#.
					s = dt.getValueTextPlusDescription(activity);
				}				
			}
			template = template.replaceAll("#description#" + id_s + "(?!\\d)", java.util.regex.Matcher.quoteReplacement(s));
		}
		while ((at = template.indexOf("#value#")) >= 0) {
			java.util.Scanner scan = new java.util.Scanner(template.substring(at + "#value#".length())).useDelimiter("\\D+");
			Long id_s = scan.nextLong();
			Log.i(TAG, "id_s:" + id_s);
			String s = "NOT FOUND";
			if (app.getWorkingReportType().getReport() != null) {
				DetailTypeWrapper dtw = app.getWorkingReportType().getReport().getDetailWrappers();
				DetailTypeWrapper dt = dtw.findDetailTypeById(id_s);
				if (dt != null) {
					s = dt.getValueText(activity);
				}
				Log.i(TAG, "s:" + s);
			}
			template = template.replaceAll("#value#" + id_s + "(?!\\d)", java.util.regex.Matcher.quoteReplacement(s));
		}
		if (app.getStartupData().getUserRealName() != null) {
			// The user's name and the date values are passed as raw replacement strings, unlike
			// the id-based markers above.
			template = template.replaceAll("#userRealName#", app.getStartupData().getUserRealName());			
		}
		if (app.getWorkingReportType().getReport() != null) {
			for (com.selriria.library.domain.DateDetail dd: app.getWorkingReportType().getReport().getDateDetails()) {
				template= template.replaceAll(String.format("#%s#", dd.getName()), dd.getDate());
			}
		}
		
		return template;
	}
	
	/**
	 * Follows getParent links up to the wrapper that has no parent; a wrapper with no parent
	 * returns itself.
	 */
	DetailTypeWrapper findRoot(DetailTypeWrapper dtw) {
		DetailTypeWrapper ret = dtw;
		while (ret.getParent() != null) { ret = ret.getParent(); }
		return ret;
	}
	
	/**
	 * The recipient is always this detail's current value text. Subject and body are added only
	 * when non-null, so the blank choice sends neither.
	 */
	private void createEmail(Activity activity, String subject, String body) {
	    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getValueText(activity)});
		if (subject != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null) {
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		}
		activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
	}
	
	@Override
	public ViewGroup getRowWithName(Activity activity) {
		ViewGroup ret = super.getRowWithName(activity);
		// Set after super.getRowWithName so that this input type overrides whatever the inherited
		// row configured.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		return ret;
	}

}
