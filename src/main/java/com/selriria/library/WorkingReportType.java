/*
 * Holds the working state for one report type: the detail wrapper tree being edited and the
 * wrapper now shown, the loaded report lists, per-day date entries, weakly held full reports,
 * linked refers-to records, the owner chain, and the sort and scope choices. The detail tree comes
 * from the constructor or setDetailWrappers, which may prefill it from the last saved report.
 * getReportType rebuilds it from disk whenever the type's detail type is null, as after
 * forceReportTypeRefresh. toReport turns the filled form into a new Report, links it to the last
 * owner and saves it with the stored records; saveLast keeps the form values for the next prefill.
 */
package com.selriria.library;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selriria.library.detail.Location;
import com.selriria.library.detail.Photos;
import com.selriria.library.detail.YouTubeVideo;
import com.selriria.library.detail.detail.DetailTypeWrapper;
import com.selriria.library.detail.interfaces.ReturnToProcess;
import com.selriria.library.domain.DateDetail;
import com.selriria.library.domain.Report;
import com.selriria.library.domain.ReportType;
import com.selriria.library.domain.Reports;
import com.selriria.library.utility.Downloader;
import com.selriria.library.utility.Utilities;
import com.selriria.library.xml.Parser;
import com.selriria.library.xml.ReportTypeParser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WorkingReportType {
	private static final String TAG = WorkingReportType.class.toString();
	
	/**
	 * SCOPE labels line up with the SCOPE_* indices 0 to 2; SORT and SORT_SOLR are parallel, so
	 * SORT_NEARBY (0) and SORT_NAME (3) index the same choice in both.
	 */
	public static CharSequence [] SCOPE = {"My Open", "All Open", "All"};
	public static CharSequence [] SORT = {"Nearby", "Newest", "Oldest", "Name Asc", "Name Desc"};
	public static CharSequence [] SORT_SOLR = {"Nearby", "Newest", "Oldest", "Name(asc)", "Name(desc)"};
	
	public static int SORT_NEARBY = 0, SORT_NAME = 3;
	public static int SCOPE_MY_OPEN = 0, SCOPE_ALL_OPEN = 1, SCOPE_ALL = 2;
	
	private ReportType reportType = null;
	private DetailTypeWrapper details, current;

	private Reports reports = null;
	private Reports reports_map = null;
	private Reports reports_map_all = null;
	
	private Report report = null;
	private DateDetail task = null;
	/**
	 * Keyed by the same day string held in dateSelectionString; getDates(String) turns a missing
	 * key into an empty list.
	 */
	private Map<String, List<DateDetail>> dates = new HashMap<String, List<DateDetail>>();
	/**
	 * Weak references let cached reports be collected, so a present key can still yield null from
	 * getFullReport.
	 */
	private Map<String, WeakReference<Report>> fullReports = new HashMap<String, WeakReference<Report>>();
	
	private String refersToFieldId = null;
	/**
	 * Keyed by refersToFieldId, so a second record for the same field replaces the first.
	 */
	private Map<String, WorkingReportType> refersToRecords = new HashMap<String, WorkingReportType>();
	private String parent;
	private String dateSelectionString;
	private String performBy = null;
	private String startTime = null;
	private int scope = SCOPE_MY_OPEN;
	private int sort = SORT_NEARBY;
	private List<Report> owners;
	private WorkingReportType returnTo = null;
	private boolean justFinishOnSubmit = false;
	private ReturnToProcess returnToProcess;
	private Long started;
	private String taskXml;
	private boolean close;
	
	Report copyFromReport;
	
	/**
	 * Sets the default sort, but leaves details and current null until setDetailWrappers or
	 * getReportType builds them.
	 */
	public WorkingReportType(ReportType rt){
		this.owners = new ArrayList<Report>(); 
		this.reportType = rt;
		this.setDefaultSort();
	}
	/**
	 * Unlike the other constructor this does not call setDefaultSort, so sort stays SORT_NEARBY
	 * even for record types.
	 */
	public WorkingReportType(ReportType rt, Report report){
		this.owners = new ArrayList<Report>(); 
		this.reportType =rt;
		this.report = report;
		this.details = DetailTypeWrapper.factory(this.reportType.getDetailType(), this.reportType.getWizard(), report);
		this.current = this.details;
	}
	
	public boolean isJustFinishOnSubmit() {
		return justFinishOnSubmit;
	}
	public void setJustFinishOnSubmit(boolean justFinishOnSubmit) {
		this.justFinishOnSubmit = justFinishOnSubmit;
	}
	public void clearOwners() {
		this.owners = new ArrayList<Report>(); 
	}
	public List<Report> getOwners() {
		return owners;
	}
	public void setOwners(List<Report> owners) {
		this.owners = owners;
	}
	private void clearRefersToRecords() {
		this.refersToRecords = new HashMap<String, WorkingReportType>();
	}
	/**
	 * With a last report saved for this type id, the tree is built from it and then
	 * reset(context); the logs show the values before and after that reset. Without one, an empty
	 * tree is built from the type alone.
	 */
	public void setDetailWrappers(ReportType rt, String parent, Context context){		
		this.reportType = rt;
		this.parent=parent;
		Report lastReport = Report.getLast(context, rt.getId() + "");
		if(lastReport != null){
			Log.i(TAG, "we have a report for sticky fields");
			details = DetailTypeWrapper.factory(this.reportType.getDetailType(), this.reportType.getWizard(), lastReport);
			Log.i(TAG, "details: " + details.getDetails());
			for(DetailTypeWrapper d : details.getDetails()){
				Log.i(TAG, "detailType-detail value: " + d.getValue());
				Log.i(TAG, "detailType-: " + d.getDetailType());
				Log.i(TAG, "detailType-Type: " + d.getDetailType().getType());
				Log.i(TAG, "detailType-id: " + d.getDetailType().getId());
				Log.i(TAG, "detailType-value: " + d.getDetailType().getValue());
				Log.i(TAG, "detailType-refersTo " + d.getDetailType().getRefersTo());
			}
			details.reset(context);
			for(DetailTypeWrapper d : details.getDetails()){
				Log.i(TAG, "After reset");
				Log.i(TAG, "detailType-detail value: " + d.getValue());
				Log.i(TAG, "detailType-: " + d.getDetailType());
				Log.i(TAG, "detailType-Type: " + d.getDetailType().getType());
				Log.i(TAG, "detailType-id: " + d.getDetailType().getId());
				Log.i(TAG, "detailType-value: " + d.getDetailType().getValue());
				Log.i(TAG, "detailType-refersTo " + d.getDetailType().getRefersTo());
			}
			Log.i(TAG, "refersToRecords:" + getRefersToRecords());
		}else{
			details = DetailTypeWrapper.factory(this.reportType.getDetailType(), this.reportType.getWizard());
		}

		
		// current must be pointed at the new root here, otherwise it would keep pointing into the
		// old tree; the open report and refers-to links are dropped so the new form starts
		// unlinked.
		this.current = this.details;
		this.report = null;
		this.clearRefersToRecords();
	}
	
	
	public String getDateSelectionString() {
		return dateSelectionString;
	}
	public void setDateSelectionString(String dateSelectionString) {
		this.dateSelectionString = dateSelectionString;
	}
	public String getParent() {
		return parent;
	}
	public void setParent(String parent) {
		this.parent = parent;
	}
	
	/**
	 * Reading the type can have side effects: when the detail type is null it reloads from disk
	 * and calls setDetailWrappers, which clears parent, report and refers-to records.
	 */
	public ReportType getReportType(Context context) {
		if( reportType.getDetailType() == null){
			Log.i(TAG, "reading report type from disk:" + reportType.getId());
			reportType = (new ReportTypeParser()).getReportTypeFromDisk(context, reportType.getId() + ""); 
			setDetailWrappers(reportType, null, context);
		}
		
		return reportType;
	}
	public void setReportType(ReportType reportType) {
		// && binds before ||, so the default sort is reapplied only when there was no type yet or
		// the new one has a different id; setting the same type again keeps the chosen sort.
		if( this.reportType == null || reportType != null && !this.reportType.getId().equals(reportType.getId())){
			this.reportType = reportType;
			setDefaultSort();
		}
		// Runs in every case, so a null type is still stored even though it never changes the
		// sort.
		this.reportType = reportType;
	}
	private void setDefaultSort() {
		if( this.reportType != null){
			// Types of kind "record" sort by name (index 3); all others sort by nearest (index 0).
			if( this.reportType.getType().equals("record")){
				setSort(WorkingReportType.SORT_NAME);
			}else{
				setSort(WorkingReportType.SORT_NEARBY);
			}
		}
	}
	public DetailTypeWrapper getDetails() {
		return details;
	}
	public void setDetails(DetailTypeWrapper details) {
		this.details = details;
	}
	public DetailTypeWrapper getCurrent() {
		return current;
	}
	public void setCurrent(DetailTypeWrapper current) {
		this.current = current;
	}
	
	public Reports getReports() {
		return reports;
	}
		public void setReports(Reports reports) {
		this.reports = reports;
	}
	public Reports getReports_map() {
		return reports_map;
	}

	public Reports getReports_map_all() {
		return reports_map_all;
	}
	
	public void setReports_map_all(Reports reports_map_all) {
		this.reports_map_all = reports_map_all;
	}
	public Report getReport() {
		return report;
	}
	public void setReport(Report report) {
		this.report = report;
	}
	
	public DateDetail getTask() {
		return task;
	}
	public void setTask(DateDetail task) {
		this.task = task;
	}	
	
	public Map<String, List<DateDetail>> getDates() {
		return dates;
	}
	public void setDates(Map<String, List<DateDetail>> dates) {
		this.dates = dates;
	}
	
	public Report getCopyFromReport() {
		return copyFromReport;
	}
	public void setCopyFromReport(Report copyFromReport) {
		this.copyFromReport = copyFromReport;
	}
		/**
		 * Empties the photo detail, resets the location, and returns the form to its root with no
		 * open report or links.
		 */
		public void clearPhotosAndLocation(){
		Photos photos = (Photos) this.details.findDetailTypeByType("photo");
		if ( photos != null) photos.clear();
		
		Location location = (Location) this.details.findDetailTypeByType("location");
		if( location != null) location.reset(null);
		
		this.report = null;
		this.current = this.details;
		this.clearRefersToRecords();

	}
	
	public List<Report> getMapOverlayReports() {
		// A selected day takes precedence over the map list; null comes back only when no day is
		// selected and no map list was set.
		return (dateSelectionString != null) ? getDayMapOverlayReports() : ((reports_map == null) ? null : reports_map.getReports()); 
	}
	
	// Only reports of the selected day whose coordinates parse as numbers.
	private List<Report> getDayMapOverlayReports() {
		List<Report> ret = new ArrayList<Report>();
		for(DateDetail dd : getDates(dateSelectionString)){
			// A null report or a null or non-numeric coordinate throws and is caught, so that
			// entry is simply left off the map.
			try {
				Report r = dd.getReport();
				Double.parseDouble(r.getLatitude());
				Double.parseDouble(r.getLongitude());
				ret.add(r);
			} catch (Exception e) {
			}
		}
		return ret;
	}

	public void clearDates(){
		dates = new HashMap<String, List<DateDetail>>();
	}
	
	public List<DateDetail> getDates(String mmddyy){
		List<DateDetail> ret = this.getDates().get(mmddyy);
		if( ret == null) ret = new ArrayList<DateDetail>();
		return ret;
	}

	
	/**
	 * Looks up the open report by id in the loaded list; report must be set whenever reports is.
	 * The result is null when there is no list or no match.
	 */
	public Report getCurrentPartialReport() {	
		Report ret = null;
		if( reports != null){
			for( Report r : reports.getReports()){
				if( r.getId().equals(report.getId())){
					ret = r;
					break;
				}
			}
		}else{
			return null;
		}
		return ret;
	}
	// Keeps all reports in reports_map_all; reports_map gets only those with parsable coordinates.
	public void setReports_map(Reports reports_map) {
		// reports_map_all is replaced on every call, so a null argument leaves it as an empty
		// Reports rather than null.
		reports_map_all = new Reports();
		if( reports_map == null){
			this.reports_map = null;
		}else{
			reports_map_all.setReports(reports_map.getReports());
			List<Report> okReports = new ArrayList<Report>();
			for( Report r : reports_map.getReports()){
				try {
					Double.parseDouble(r.getLatitude());
					Double.parseDouble(r.getLongitude());
					okReports.add(r);
				} catch (Exception e) {
				}
			}
			// The passed-in object itself is changed to hold only the filtered list and then
			// stored; for example, three reports with one latitude of "abc" leave two in
			// reports_map.
			reports_map.setReports(okReports);
			this.reports_map = reports_map;
		}
	}

	/**
	 * Stops right after remove, so the for-each never advances over the changed list. A report not
	 * found in the list has its weak reference cleared instead, while its map entry stays.
	 */
	public void removeReport(String id) {
		boolean found = false;
		if(reports != null){
			for( Report r : reports.getReports()){
				if( r.getId().equals(id)){
					reports.getReports().remove(r);
					found = true;
					break;
				}
			}
		}
		if(!found){
			WeakReference<Report> fr = fullReports.get(id);
			if( fr != null){
				fr.clear();
			}
		}
	}

	public Report getFullReport(String id) {
		Report ret = null;
		if( fullReports.get(id) != null){
			ret = fullReports.get(id).get();
		}
		return ret;
	}
	public void addFullReport(String id, Report report) {
		fullReports.put(id, new WeakReference<Report>(report));
	}
	public void removeFullReport(String id) {
		fullReports.remove(id);		
	}

	/**
	 * Unlike getCurrentPartialReport, this needs reports to be non-null.
	 */
	public Report findReport(String id) {
		Report ret = null;
		for( Report report : reports.getReports()){
			if( report.getId().equals(id)){
				ret = report;
				break;
			}
		}
		return ret;
	}
	public String getRefersToFieldId() {
		return refersToFieldId;
	}
	public void setRefersToFieldId(String refersToFieldId) {
		this.refersToFieldId = refersToFieldId;
	}
	/**
	 * Stores a link only when required(activity) returns null. The new wrapper gets the same
	 * details object, owners and field id as wrt, and the result tells whether it was stored.
	 */
	public boolean addRefersTo(WorkingReportType wrt, Activity activity) {
		boolean ret = false;
		if (wrt.getDetails().required(activity) == null){
			WorkingReportType new_wrt = new WorkingReportType(wrt.getReportType(activity));
			new_wrt.setDetails(wrt.getDetails());
			new_wrt.setOwners(wrt.getOwners());
			new_wrt.setRefersToFieldId(wrt.getRefersToFieldId());
			refersToRecords.put(wrt.getRefersToFieldId(), new_wrt);
			ret = true;
		}
		return ret;
	}
	public String getPerformBy() {
		return performBy;
	}
	public void setPerformBy(String performBy) {
		this.performBy = performBy;
	}
	public boolean isClose() {
		return close;
	}
	public void setClose(boolean close) {
		this.close = close;
	}
	/**
	 * Records the start as epoch milliseconds and as a UTC string; without start(), each getter
	 * fills its own value on first call.
	 */
	public void start(){
		started = new java.util.Date().getTime();
		startTime = Utilities.utcTime();
	}
	public String getStartTime() {
		if( startTime == null) startTime = Utilities.utcTime();
		return startTime;
	}
	public Long getStarted() {
		if( started == null) started = new java.util.Date().getTime();
		return started;
	}
	public String getTaskXml() {
		return taskXml;
	}
	public void setTaskXml(String taskXml) {
		this.taskXml = taskXml;
	}
	public String toXML(Context context) {
		return details.toXML(this, context);
	}
	/**
	 * Returns a fresh list in HashMap order, so callers cannot change the map through it.
	 */
	public List<WorkingReportType> getRefersToRecords() {
		return new ArrayList<WorkingReportType>(refersToRecords.values());
	}
	public Map<String, WeakReference<Report>> getFullReports() {
		return fullReports;
	}
	public void setFullReports(Map<String, WeakReference<Report>> fullReports) {
		this.fullReports = fullReports;
	}
	/**
	 * Nulling the detail type makes the next getReportType(context) reload the type from disk and
	 * rebuild the wrappers.
	 */
	public void forceReportTypeRefresh() {
		this.reportType.setDetailType(null);
	}
	public int getScope() {
		return scope;
	}
	public void setScope(int scope) {
		this.scope = scope;
	}
	public int getSort() {
		return sort;
	}
	public void setSort(int sort) {
		this.sort = sort;
	}
	/**
	 * Compares against the owner types of the application's working report type, not necessarily
	 * this one; with two owner types and one owner chosen, the result is true.
	 */
	public boolean needsOwner(Context context, AppOrderApplication app) {
		boolean ret;
		List<ReportType> reportTypes = Utilities.getOwners(app, app.getWorkingReportType().getReportType(context));
		ret = owners.size() < reportTypes.size();
		return ret;
	}
	public WorkingReportType getReturnTo() {
		return returnTo;
	}
	public void setReturnTo(WorkingReportType returnTo) {
		this.returnTo = returnTo;
	}
	/**
	 * Joins owner ids with "/" in list order. A missing or "null" id is looked up by uuid and
	 * written back to the owner; when that fails, "UUID:" plus the uuid is used. Owners "12" and a
	 * null id whose uuid maps to "40" give "12/40".
	 */
	public String getOwnerPath(AppOrderApplication app) {
		String ret;
		if( owners.size() == 0){
			ret = null;
		}else{
			StringBuilder sb = new StringBuilder();
			String delimiter = "";
			for( Report r : owners){
				if( r.getId() == null || r.getId().equals("null")){
					String existingId = app.getUuidToId().get(r.getUuid());
					if( existingId != null){
						r.setId(existingId);
						sb.append(delimiter).append(r.getId());
					}else{
						sb.append(delimiter).append("UUID:").append(r.getUuid());
					}
				}else{
					sb.append(delimiter).append(r.getId());
				}
				delimiter="/";
			}
			ret = sb.toString();
		}
		return ret;
	}
	public Report toReport(Context context) {
		
		Report ret = new Report();
		ret.setDetails(this.details.toDetail().getDetails());
		// Takes the counter from the first detail's value, so the tree must produce at least one
		// detail.
		ret.setCounter(ret.getDetails().get(0).getValue());
		ret.setUuid(UUID.randomUUID().toString());
		
		// Only the last owner in the chain becomes the owning report.
		if( owners.size() > 0){
			Report owner = owners.get(owners.size()-1);
			ret.setOwningReport(owner.getId());
			ret.setOwningReportUuid(owner.getUuid());
		}
		
		// Appends to the stored records for this type, starting a new collection with the type id
		// when none exist, and saves the whole set.
		Reports reports = Downloader.getRecords(context, reportType.getId().toString());
		if( reports == null){
			reports = new Reports();
			reports.setReportTypeId(reportType.getId().toString());
		}
		reports.addReport(ret);
		Parser.saveXml(context, reports);
		
		return ret;
	}
	public void setReturnToProcess(ReturnToProcess returnToProcess) {
		this.returnToProcess = returnToProcess;
	}
	public ReturnToProcess getReturnToProcess() {
		return returnToProcess;
	}
	
	/**
	 * Saved under the type id, which is what setDetailWrappers later reads through Report.getLast.
	 */
	public void saveLast(Context context){
		Report last = new Report();
		last.setReportType(reportType.getId() + "");
		last.setDetails(details.toDetail().getDetails());
		last.saveLast(context);
	}
	
	/**
	 * Clears the phone flag of the field; an unknown id does nothing.
	 */
	public void hideField(String id){
			DetailTypeWrapper dtw = this.details.findDetailTypeById(id);
			if( dtw != null) {
				dtw.getDetailType().setPhone(false);
			}
	}
	
	/**
	 * Clears the required flag of the field; an unknown id does nothing.
	 */
	public void unRequireField(String id){
		DetailTypeWrapper dtw = this.details.findDetailTypeById(id);
		if( dtw != null) {
			dtw.getDetailType().setRequired(false);
		}
	}
	/**
	 * True only when a youTubeVideo detail exists and has a uri.
	 */
	public boolean hasYouTubeUploads(){
		YouTubeVideo detail = (YouTubeVideo) this.details.findDetailTypeByType("youTubeVideo");
		return (detail != null && detail.getUri() != null);
	}
}
