/*
 * Holds a location detail as a "latitude,longitude" text value that is edited in a separate
 * coordinate-setting activity. getValue checks that the text splits into exactly two numeric
 * parts. The review row shows the raw text, with a button that hands it to any app handling geo:
 * URIs. A userModified flag is kept for callers to record whether the user changed the position.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.R;
import com.selriria.library.activity.detail.SetCoordinates;
import com.selriria.library.detail.detail.ActivityDetailTypeWrapper;
import com.selriria.library.domain.DetailType;

import java.util.ArrayList;
import java.util.List;

public class Coordinates extends ActivityDetailTypeWrapper {
    private static final String TAG = Coordinates.class.toString();
    private boolean userModified = false;

    public Coordinates(DetailType detailType) {
        super(detailType);
        // Editing opens the coordinate activity rather than an inline widget.
        activityClass = SetCoordinates.class;
    }

    @Override
    public void setValue(Activity activity) {
        // No widget is read here, so the value stays as it is and is only logged.
        Log.i(TAG, "setValue " + value);
        Log.i(TAG, value);
    }

    @Override
    public boolean getValue(Activity activity) {
        boolean ret = false;
        Log.i(TAG, "getValue " + value);
        if (value != null) {
            // E.g. "45.5,-122.6" splits into two parts that both parse, giving true; "45.5" has
            // one part and "a,b" fails to parse, both giving false.
            String[] coordinates = value.split(",");
            if (coordinates.length == 2) {
                try {
                    // Both parts must parse as numbers
                    Double.parseDouble(coordinates[0]);
                    Double.parseDouble(coordinates[1]);
                    ret = true;
                } catch (Exception e) {
                    // Do nothing
                }
            }
        }

        return ret;
    }

    public boolean isUserModified() {
        return userModified;
    }

    public void setUserModified(boolean userModified) {
        this.userModified = userModified;
    }

    @Override
    public List<View> getReview(final SherlockFragmentActivity activity) {
        ViewGroup row = (ViewGroup) View.inflate(activity, R.layout.detail_edit_row, null);
        ((TextView) row.findViewById(R.id.name)).setText(getDetailType().getName());
        ((TextView) row.findViewById(R.id.value)).setText(value);
        ImageButton ib = (ImageButton) row.findViewById(R.id.button);
        ib.setImageResource(R.drawable.ic_menu_mapmode);
        ib.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        android.content.Intent.ACTION_VIEW,
                        Uri.parse(String.format("geo:0,0?q=%s", value)));
                activity.startActivity(intent);
            }
        });
        List<View> ret = new ArrayList<View>();
        ret.add(row);
        return ret;
    }

    protected int getIcon() {
        return R.drawable.ic_menu_mapmode;
    }
}
