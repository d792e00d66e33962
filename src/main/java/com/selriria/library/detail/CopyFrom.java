/*
 * A many-to-one detail that, when the user picks a record of the referred report type, copies that
 * record's matching child details into its own children. select builds a working copy of the
 * chosen report, matches children by detail type id, then finishes the picking activity. The next
 * setValue skips the children once after such a selection; otherwise it lets children shown
 * through the detail view save their widgets. Views and summary text are built from all children.
 */
package com.selriria.library.detail;

import android.app.Activity;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.selriria.library.AppOrderApplication;
import com.selriria.library.WorkingReportType;
import com.selriria.library.activity.detail.DetailView;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.domain.DetailType;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;

import java.util.List;

public class CopyFrom extends ManyToOne {
    /**
     * Filled lazily by getReportType, so the application lookup runs once per instance.
     */
    ReportType copyFromReportType;
    /**
     * Set by select and cleared by the next setValue, so the children's setValue is skipped once
     * and the copied values are kept.
     */
    boolean selectedRecord = false;

    public CopyFrom(DetailType detailType) {
        super(detailType);
    }

    @Override
    public void setValue(Activity activity) {
        super.setValue(activity);
        if (selectedRecord) {
            selectedRecord = false;
        } else {
            for (DetailTypeWrapper dw : getSelectedDetails()) {
                if (dw.getActivityClass().equals(DetailView.class)) {
                    dw.setValue(activity);
                }
            }
        }
    }

    @Override
    public List<View> getViews(SherlockFragmentActivity activity) {
        List<View> views = super.getViews(activity);
        // Each child's views are appended after the parent's own, and getValue then fills those
        // freshly built widgets from the child's value.
        for (DetailTypeWrapper dtw : details) {
            for (View view : dtw.getViews(activity)) {
                views.add(view);
            }
            dtw.getValue(activity);
        }
        return views;
    }

    @Override
    public void select(Report report, Activity activity) {
        selectedRecord = true;
        WorkingReportType wrt = new WorkingReportType(getReportType(activity), report);
        // Children of the chosen report whose id matches none of this detail's children are
        // ignored.
        for (DetailTypeWrapper dtw : wrt.getDetails().getDetails()) {
            DetailTypeWrapper myChild = findChild(dtw.getDetailType().getId());
            if (myChild != null) {
                myChild.copy(dtw);
            }
        }
        activity.finish();
    }

    private ReportType getReportType(Activity activity) {
        if (copyFromReportType == null) {
            String refersTo = getDetailType().getRefersTo();
            AppOrderApplication app = (AppOrderApplication) activity.getApplication();
            copyFromReportType = app.getReportType(refersTo, activity);
        }
        return copyFromReportType;
    }

    DetailTypeWrapper findChild(Long id) {
        DetailTypeWrapper ret = null;
        for (DetailTypeWrapper wrapper : this.details) {
            // Linear scan that returns the first child with an equal id, or null when none
            // matches.
            if (wrapper.getDetailType().getId().equals(id)) {
                ret = wrapper;
                break;
            }
        }
        return ret;
    }

    @Override
    public String getValueText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        String comma = "";
        for (DetailTypeWrapper dw : getDetails()) {
            String s = dw.getValueText(activity);
            // Blank child texts are skipped, so no empty entries or doubled commas appear; e.g.
            // "A", "", "B" gives "A, B".
            if (s == null || s.trim().equals("")) continue;
            sb.append(comma).append(s);
            comma = ", ";
        }
        return sb.toString();
    }

    @Override
    public void toXML(StringBuilder ret) {
        toXML_(ret);
    }
}
