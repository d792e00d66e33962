/*
 * Holds the settings of one report type as a mutable bean and turns them into a single reportType
 * XML element through toXML. These settings include identity, owner, messages, photo options,
 * place restriction, colours and feature flags. Nested objects such as the detail type, sub report
 * types, task types, users and status icons write their own XML, which is appended inside that
 * element in a fixed order. fileName pairs with toXML by naming the output after the id and the
 * .rt suffix. Several Boolean flags and colours start non-null, so a newly built instance already
 * emits those elements.
 */
package com.selriria.library.domain;

import com.selriria.library.utility.Utilities;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.WordUtils;

public class ReportType implements ToXml {
    private Boolean numbered;
    /**
     * Starts as false rather than null, so toXML writes a timeStamp element unless a caller sets
     * the field to null.
     */
    private Boolean timeStamp = false;
    private String zoneRecordTypeId;
    private String zone;

    /**
     * Reached only through its getter and setter here; toXML does not write it. It is protected,
     * so subclasses can also use the map directly.
     */
    protected Map<String, Long> errors = new HashMap<String, Long>();

    // Getters/Setters
    public Long getId() {
        return id;
    }


    public void setId(Long id) {
        this.id = id;
    }


    public Long getUserid() {
        return userid;
    }


    public void setUserid(Long userId) {
        this.userid = userId;
    }


    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }


    public String getReportVersion() {
        return reportVersion;
    }


    public void setReportVersion(String reportVersion) {
        this.reportVersion = reportVersion;
    }


    public Boolean getUserPhotoSettings() {
        return userPhotoSettings;
    }


    public void setUserPhotoSettings(Boolean userPhotoSettings) {
        this.userPhotoSettings = userPhotoSettings;
    }


    public Integer getQtyPhotos() {
        return qtyPhotos;
    }


    public void setQtyPhotos(Integer qtyPhotos) {
        this.qtyPhotos = qtyPhotos;
    }


    public Integer getPhotoQuality() {
        return photoQuality;
    }


    public void setPhotoQuality(Integer photoQuality) {
        this.photoQuality = photoQuality;
    }


    public Integer getPhotoSize() {
        return photoSize;
    }


    public void setPhotoSize(Integer photoSize) {
        this.photoSize = photoSize;
    }


    public Boolean getNumbered() {
        return numbered;
    }


    public void setNumbered(Boolean numbered) {
        this.numbered = numbered;
    }


    public Boolean getWizard() {
        return wizard;
    }


    public String getReportName() {
        return reportName;
    }


    public void setReportName(String reportName) {
        this.reportName = reportName;
    }


    public String getStartupMessage() {
        return startupMessage;
    }


    public void setStartupMessage(String startupMessage) {
        this.startupMessage = startupMessage;
    }


    public String getReviewMessage() {
        return reviewMessage;
    }


    public void setReviewMessage(String reviewMessage) {
        this.reviewMessage = reviewMessage;
    }


    public String getCityUrl() {
        return cityUrl;
    }


    public void setCityUrl(String cityUrl) {
        this.cityUrl = cityUrl;
    }


    public String getCompanyUrl() {
        return companyUrl;
    }


    public void setCompanyUrl(String companyUrl) {
        this.companyUrl = companyUrl;
    }


    public String getPlaceRestriction() {
        return placeRestriction;
    }


    public void setPlaceRestriction(String placeRestriction) {
        this.placeRestriction = placeRestriction;
    }


    public String getPlace() {
        return place;
    }


    public void setPlace(String place) {
        this.place = place;
    }


    public DetailType getDetailType() {
        return detailType;
    }


    public void setDetailType(DetailType detailType) {
        this.detailType = detailType;
    }

    public String getNavBarColor() {
        return navBarColor;
    }


    public void setNavBarColor(String navBarColor) {
        this.navBarColor = navBarColor;
    }


    public String getBackgroundColor() {
        return backgroundColor;
    }


    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }


    public Boolean getMayCreate() {
        return mayCreate;
    }


    public void setMayCreate(Boolean mayCreate) {
        this.mayCreate = mayCreate;
    }


    public Boolean getUseNativeCamera() {
        return useNativeCamera;
    }


    public void setUseNativeCamera(Boolean useNativeCamera) {
        this.useNativeCamera = useNativeCamera;
    }


    public String getParentId() {
        return parentId;
    }


    public void setParentId(String parentId) {
        this.parentId = parentId;
    }


    public List<SubReportType> getSubReportTypes() {
        return subReportTypes;
    }


    public void setSubReportTypes(List<SubReportType> subReportTypes) {
        this.subReportTypes = subReportTypes;
    }


    public Boolean getTimeStamp() {
        return timeStamp;
    }


    public void setTimeStamp(Boolean timeStamp) {
        this.timeStamp = timeStamp;
    }


    public Boolean getFastPhotos() {
        return fastPhotos;
    }


    public void setFastPhotos(Boolean fastPhotos) {
        this.fastPhotos = fastPhotos;
    }


    public String getSaveCloseActivity() {
        return saveCloseActivity;
    }


    public void setSaveCloseActivity(String saveCloseActivity) {
        this.saveCloseActivity = saveCloseActivity;
    }


    public String getPhotoNoteName() {
        return photoNoteName;
    }


    public void setPhotoNoteName(String photoNoteName) {
        this.photoNoteName = photoNoteName;
    }


    public Boolean getAssignable() {
        return assignable;
    }


    public void setAssignable(Boolean assignable) {
        this.assignable = assignable;
    }


    public Boolean getPerformable() {
        return performable;
    }


    public void setPerformable(Boolean performable) {
        this.performable = performable;
    }


    public Boolean getTaskBased() {
        return taskBased;
    }


    public void setTaskBased(Boolean taskBased) {
        this.taskBased = taskBased;
    }


    public String getSync() {
        return sync;
    }


    public void setSync(String sync) {
        this.sync = sync;
    }


    public TaskTypes getTaskTypes() {
        return taskTypes;
    }


    public void setTaskTypes(TaskTypes taskTypes) {
        this.taskTypes = taskTypes;
    }


    public Users getUsers() {
        // Creates an empty Users on first access, so this getter never returns null. toXML reads
        // the field itself, so a users element appears only once this getter or setUsers has given
        // the field a value.
        if (users == null)
            users = new Users();
        return users;
    }


    public void setUsers(Users users) {
        this.users = users;
    }


    public String getSubmitMessage() {
        return submitMessage;
    }


    public void setSubmitMessage(String submitMessage) {
        this.submitMessage = submitMessage;
    }


    public Boolean getReferenced() {
        return referenced;
    }


    public void setReferenced(Boolean referenced) {
        this.referenced = referenced;
    }


    public Boolean getMayCreateTaskWhenCreating() {
        return mayCreateTaskWhenCreating;
    }


    public void setMayCreateTaskWhenCreating(Boolean mayCreateTaskWhenCreating) {
        this.mayCreateTaskWhenCreating = mayCreateTaskWhenCreating;
    }


    public String getZoneRecordTypeId() {
        return zoneRecordTypeId;
    }


    public void setZoneRecordTypeId(String zoneRecordTypeId) {
        this.zoneRecordTypeId = zoneRecordTypeId;
    }


    public String getZone() {
        return zone;
    }


    public void setZone(String zone) {
        this.zone = zone;
    }


    public StatusIcons getStatusIcons() {
        return statusIcons;
    }


    public void setStatusIcons(StatusIcons statusIcons) {
        this.statusIcons = statusIcons;
    }


    public String getType() {
        return type;
    }


    public void setType(String type) {
        this.type = type;
    }


    public String getOwner_() {
        return owner_;
    }


    public void setOwner_(String owner_) {
        this.owner_ = owner_;
    }


    public Boolean getEnableMobileRecordDeletion() {
        return enableMobileRecordDeletion;
    }


    public void setEnableMobileRecordDeletion(Boolean enableMobileRecordDeletion) {
        this.enableMobileRecordDeletion = enableMobileRecordDeletion;
    }


    public String getMobileListStyle() {
        return mobileListStyle;
    }


    public void setMobileListStyle(String mobileListStyle) {
        this.mobileListStyle = mobileListStyle;
    }


    public String getListFieldsTitles() {
        return listFieldsTitles;
    }


    /**
     * Splits listFieldsTitles on commas on every call and returns the i-th piece untrimmed, or
     * null when there is no string or i is past the end. For "Name, Date,Status", i=1 gives "
     * Date" and i=3 gives null. String.split drops trailing empty pieces, so "A,B," has only two
     * parts. A negative i throws ArrayIndexOutOfBoundsException.
     */
    public String getListFieldsTitle(int i) {
        String ret = null;
        if (listFieldsTitles != null) {
            String[] parts = listFieldsTitles.split(",");
            if (i < parts.length)
                ret = parts[i];
        }
        return ret;
    }


    public void setListFieldsTitles(String listFieldsTitles) {
        this.listFieldsTitles = listFieldsTitles;
    }


    public String getButtonColor() {
        return buttonColor;
    }


    public void setButtonColor(String buttonColor) {
        this.buttonColor = buttonColor;
    }


    public String getButtonBorderColor() {
        return buttonBorderColor;
    }


    public void setButtonBorderColor(String buttonBorderColor) {
        this.buttonBorderColor = buttonBorderColor;
    }


    public Integer getButtonBorderWidth() {
        return buttonBorderWidth;
    }


    public void setButtonBorderWidth(Integer buttonBorderWidth) {
        this.buttonBorderWidth = buttonBorderWidth;
    }


    /**
     * Appends to a StringWriter in a fixed order: plain child elements first, then the nested
     * detail type, the display settings, sub report types, task types, users and status icons.
     * Most children are written only when their field is non-null. Some go through
     * Utilities.makeElement, while others are formatted directly with String.format, which inserts
     * the value text as it is.
     */
    @Override
    public String toXML() {
        StringWriter sw = new StringWriter();
        // With %d, String.format renders a null id as the text null, so an instance with no id
        // opens as <reportType id='null'>. An id of 42 gives <reportType id='42'>.
        sw.append(String.format("<reportType id='%d'>", id));
        if (this.userid != null)
            sw.append(String.format("<userid>%d</userid>", this.userid));
        if (this.parentId != null)
            sw.append(String.format("<parentId>%s</parentId>", this.parentId));
        if (this.type != null)
            sw.append(String.format("<type>%s</type>", this.type));
        if (this.owner_ != null)
            sw.append(String.format("<owner_>%s</owner_>", this.owner_));
        if (this.name != null)
            Utilities.makeElement(sw, "name", this.name);
        if (this.cityUrl != null)
            Utilities.makeElement(sw, "cityUrl", this.cityUrl);
        if (this.companyUrl != null)
            Utilities.makeElement(sw, "companyUrl", this.companyUrl);
        if (this.reportName != null)
            Utilities.makeElement(sw, "reportName", this.reportName);
        if (this.reportVersion != null)
            sw.append(String.format("<reportVersion>%s</reportVersion>", this.reportVersion));
        if (this.mayCreate != null)
            sw.append(String.format("<mayCreate>%b</mayCreate>", this.mayCreate));
        if (this.referenced != null)
            sw.append(String.format("<referenced>%b</referenced>", this.referenced));
        if (this.sync != null)
            sw.append(String.format("<sync>%s</sync>", this.sync));
        if (this.submitMessage != null)
            Utilities.makeElement(sw, "submitMessage", this.submitMessage);
        if (this.startupMessage != null)
            Utilities.makeElement(sw, "startupMessage", this.startupMessage);
        if (this.reviewMessage != null)
            Utilities.makeElement(sw, "reviewMessage", this.reviewMessage);
        // place is written only together with placeRestriction and has no null check of its own,
        // so a null place comes out as <place>null</place>.
        if (this.placeRestriction != null) {
            sw.append(String.format("<placeRestriction>%s</placeRestriction>", this.placeRestriction));
            sw.append(String.format("<place>%s</place>", this.place));
        }
        if (userPhotoSettings != null)
            sw.append(String.format("<userPhotoSettings>%b</userPhotoSettings>", this.userPhotoSettings));
        // This class has a getter but no setter for wizard, so the field stays null through these
        // accessors and the element is left out.
        if (wizard != null)
            sw.append(String.format("<wizard>%b</wizard>", this.wizard));
        if (taskBased != null)
            sw.append(String.format("<taskBased>%b</taskBased>", this.taskBased));
        if (assignable != null)
            sw.append(String.format("<assignable>%b</assignable>", this.assignable));
        if (performable != null)
            sw.append(String.format("<performable>%b</performable>", this.performable));
        if (this.qtyPhotos != null)
            sw.append(String.format("<qtyPhotos>%d</qtyPhotos>", this.qtyPhotos));
        if (this.photoQuality != null)
            sw.append(String.format("<photoQuality>%d</photoQuality>", this.photoQuality));
        if (this.photoSize != null)
            sw.append(String.format("<photoSize>%d</photoSize>", this.photoSize));
        if (useNativeCamera != null)
            sw.append(String.format("<useNativeCamera>%b</useNativeCamera>", this.useNativeCamera));
        if (timeStamp != null)
            sw.append(String.format("<timeStamp>%b</timeStamp>", this.timeStamp));
        if (fastPhotos != null)
            sw.append(String.format("<fastPhotos>%b</fastPhotos>", this.fastPhotos));
        if (saveCloseActivity != null)
            sw.append(String.format("<saveCloseActivity>%s</saveCloseActivity>", this.saveCloseActivity));
        if (this.photoNoteName != null)
            Utilities.makeElement(sw, "photoNoteName", this.photoNoteName);
        if (this.numbered != null)
            sw.append(String.format("<numbered>%b</numbered>", this.numbered));
        if (this.mayCreateTaskWhenCreating != null)
            sw.append(String.format("<mayCreateTaskWhenCreating>%b</mayCreateTaskWhenCreating>", this.mayCreateTaskWhenCreating));
        if (this.navBarColor != null)
            sw.append(String.format("<navBarColor>%s</navBarColor>", this.navBarColor));
        if (this.backgroundColor != null)
            sw.append(String.format("<backgroundColor>%s</backgroundColor>", this.backgroundColor));
        // The detail type writes its own element, nested here between the colour settings and
        // zoneRecordTypeId.
        if (this.detailType != null)
            sw.append(this.detailType.toXML());
        if (this.zoneRecordTypeId != null)
            sw.append(String.format("<zoneRecordTypeId>%s</zoneRecordTypeId>", this.zoneRecordTypeId));
        if (this.zone != null)
            Utilities.makeElement(sw, "zone", this.zone);

        // These six calls have no null check, so they run for every instance. How a null value,
        // such as an unset mobileListStyle, is rendered is up to Utilities.makeElement. The button
        // colours and width have defaults, so those three normally carry values.
        Utilities.makeElement(sw, "enableMobileRecordDeletion", this.enableMobileRecordDeletion);
        Utilities.makeElement(sw, "mobileListStyle", this.mobileListStyle);
        Utilities.makeElement(sw, "listFieldsTitles", listFieldsTitles);
        Utilities.makeElement(sw, "buttonColor", buttonColor);
        Utilities.makeElement(sw, "buttonBorderColor", buttonBorderColor);
        Utilities.makeElement(sw, "buttonBorderWidth", buttonBorderWidth);

        // The wrapper element is written only when the list has entries, so an empty list adds
        // nothing to the output.
        if (subReportTypes.size() > 0) {
            sw.append("<subReportTypes>");
            for (SubReportType srt : subReportTypes)
                sw.append(srt.toXML());
            sw.append("</subReportTypes>");
        }
        // Each nested object is appended only when present, always after the sub report types, so
        // this order is fixed in the output.
        if (taskTypes != null)
            sw.append(taskTypes.toXML());
        if (users != null)
            sw.append(users.toXML());
        if (statusIcons != null)
            sw.append(statusIcons.toXML());

        sw.append("</reportType>");
        return sw.toString();
    }


    /**
     * Builds the file name from the id and FILE_SUFFIX: id 42 gives 42.rt, and a null id gives
     * null.rt through string concatenation.
     */
    @Override
    public String fileName() {
        return id + FILE_SUFFIX;
    }


    /**
     * Returns name unchanged, so the result is null until setName is called.
     */
    @Override
    public String toString() {
        return name;
    }


    /**
     * Searches only the direct children of detailType, in list order, and falls through to null
     * when none matches; deeper levels are not searched.
     */
    public DetailType findDetailType(String photo) {
        // The argument is not used; the first child detail type of type "photo" is returned
        for (DetailType dt : detailType.getDetailTypes())
            if (dt.getType().equals("photo"))
                return dt;
        return null;
    }


    public Map<String, Long> getErrors() {
        return errors;
    }


    public void setErrors(Map<String, Long> errors) {
        this.errors = errors;
    }


    /**
     * Uses commons-lang WordUtils to capitalize the first letter of each whitespace-separated word
     * of type, so the default report becomes Report. A null type yields null.
     */
    public String getTypeName() {
        return WordUtils.capitalize(this.type);
    }


    /**
     * Appended to the id by fileName to form names such as 42.rt.
     */
    public static final String FILE_SUFFIX = ".rt";
    public static final String SMALL_PHOTO = "Small Photo";
    public static final String LARGE_PHOTO = "Large Photo";

    /**
     * Starts null, which toXML and fileName print as the text null until an id is set.
     */
    private Long id = null;
    private Long userid;
    private String name;
    private String reportVersion;
    private Boolean userPhotoSettings;
    private Integer qtyPhotos;
    private Integer photoQuality;
    private Integer photoSize;
    private String reportName;
    private String cityUrl;
    private String companyUrl;
    private String startupMessage;
    private String reviewMessage;
    private String submitMessage;
    private String placeRestriction;
    private String place;

    private DetailType detailType;
    private StatusIcons statusIcons;

    @Deprecated
    private Boolean wizard;
    /**
     * Because of these defaults, a new instance already emits mayCreate and referenced as false
     * and type as report, and getTypeName returns Report.
     */
    private Boolean mayCreate = false;
    private Boolean referenced = false;
    private String type = "report";
    private Boolean assignable;
    private Boolean performable;

    private String owner_ = null;
    private Boolean useNativeCamera;
    private String parentId = null;
    /**
     * fastPhotos false and taskBased true are written by toXML even when never set.
     */
    private Boolean fastPhotos = false;
    private String saveCloseActivity = null;
    private String photoNoteName = null;
    private Boolean taskBased = true;

    private String sync;
    private TaskTypes taskTypes;
    private Boolean mayCreateTaskWhenCreating;
    private Users users;
    private Boolean enableMobileRecordDeletion;
    /**
     * Defaults that apply when no setter overrides them; each of these five values reaches the XML
     * of a new instance.
     */
    private String navBarColor = "669963";
    private String backgroundColor = "FFFFFF";
    private String mobileListStyle;
    private String listFieldsTitles;
    private String buttonColor = "606060";
    private String buttonBorderColor = "000000";
    private Integer buttonBorderWidth=2;



    /**
     * Starts as an empty list, so toXML can check its size; the element is written only once
     * entries are added or a non-empty list is set.
     */
    @Deprecated
    private List<SubReportType> subReportTypes = new ArrayList<SubReportType>();





}
