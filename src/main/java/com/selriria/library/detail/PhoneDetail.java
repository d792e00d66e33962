/*
 * Shows a phone number as a review row whose call button opens the dialer, and enforces a
 * ten-digit check when the detail is required. Typing, display and storage of the value are
 * inherited from NumberDetail.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class PhoneDetail extends NumberDetail {

    private static final String TAG = PhoneDetail.class.toString();

    public PhoneDetail(DetailType detailType) {
        super(detailType);
    }

    @Override
    public List<View> getReview(final SherlockFragmentActivity activity) {
        ViewGroup row =
                (ViewGroup) View.inflate(activity, R.layout.detail_edit_row, null);
        ((TextView)row.findViewById(R.id.name)).setText(getDetailType().getName());
        ((TextView)row.findViewById(R.id.name)).setTypeface(Typeface.DEFAULT_BOLD);

        // The required marker stays hidden unless isRequired reports true.
        if (isRequired()) {
            row.findViewById(R.id.required).setVisibility(View.VISIBLE);
        }

        ((TextView)row.findViewById(R.id.value)).setText(getValueText(activity));
        // The row's generic button becomes a call button.
        ImageButton ib = (ImageButton) row.findViewById(R.id.button);
        ib.setImageResource(android.R.drawable.ic_menu_call);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String number = getValueText(activity);
                // The prefix is added only when the constraint is exactly "On", so a value of
                // 5551234567 dials tel:*675551234567.
                String block = detailType.findConstraint("blockCallerId");

                if (block != null && block.equals("On")) {
                    number = "*67" + number;
                }

                // ACTION_DIAL opens the dialer with the number filled in and leaves placing the
                // call to the user.
                final Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                activity.startActivity(dialIntent);

            }
        });

        List<View> rows = new ArrayList<View>();
        rows.add(row);

        return rows;

    }

    /**
     * Valid means the trimmed text has length 10 and the untrimmed text parses as a long; a parse
     * failure leaves number null, which gives false.
     */
    private boolean isValidPhoneNumber(String num) {
        if (num == null || num.trim().length() != 10) {
            return false;
        } else {
            Long number = null;
            try {
                number = Long.parseLong(num);
            } catch (Exception e) {
                // fall through
            }
            return (number != null);
        }
    }

    @Override
    public String required(Activity activity) {
        // Null means no problem; otherwise the returned message explains why the value fails.
        if (!detailType.getRequired()) {
            return null;
        } else {
            Log.i(TAG, "required:" + value);
            if (!isValidPhoneNumber(value)) {
                return "A valid phone number is required to receive updates or notices";
            } else {
                return null;
            }
        }
    }
}
