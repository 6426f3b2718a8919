/*
 * Holds one issue's catalogue data and local state. OrmLite persists the @DatabaseField columns as
 * a table row, while sections, stacks, file version and the viewer flags live only in memory. The
 * download, processing and image-creation booleans record where the issue stands locally, and
 * hasIssueBeenDownload checks them against files on disk. Stacks from all sections are flattened
 * once, lazily, into stackList, which the add, insert, remove and position lookups then share.
 * Equality and hashing use only issueId, while sorting uses the on-sale date.
 */
package com.alrefen.imcreader.data;

import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.util.FileHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@DatabaseTable
public class Issue implements Comparable<Issue> {

  /**
   * These are the possible values of the orientation column. An Issue built without setOrientation
   * holds 0, which equals ISSUE_ORIENTATION_BOTH.
   */
  public static final int ISSUE_ORIENTATION_BOTH = 0;
  public static final int ISSUE_ORIENTATION_PORTRAIT = 1;
  public static final int ISSUE_ORIENTATION_LANDSCAPE = 2;
    
  public static final String BUNDLE_ISSUE_ID = "issueId";
  public static final String BUNDLE_DOWNLOAD_ID = "downloadId";
  public static final String BUNDLE_ISSUE_ORIENTATION = "issueOrientation";  
  public static final String BUNDLE_DOWNLOAD_FLAG = "downloadFlag";
  
  public static final String IMAGE_CREATE_SUCCESS = "imageCreateSuccess";

  // JSON remote field names
  public static final String JSON_ISSUE_ID = "issueid";
  public static final String JSON_BILLING_ID = "productid";
  public static final String JSON_TITLE = "issuetitle";
  public static final String JSON_DESCRIPTION = "description";
  public static final String JSON_ON_SALE_DATE = "saledate";
  public static final String JSON_IS_FREE = "freeissue";
  public static final String JSON_HIDE_ISSUE = "hideissue";
  public static final String JSON_KINDLE_STREAMING_ISSUE = "hasstreamingissue";
  /**
   * Both streaming keys hold the same string, so either constant reads the same JSON field.
   */
  public static final String JSON_ANDROID_STREAMING_ISSUE = "hasstreamingissue";
  public static final String JSON_STREAMING_PATH = "streamingurl";
  public static final String JSON_ORIENTATION = "issueorientation";
  public static final String JSON_PINCH_ZOOM = "pinchzoom";
  public static final String JSON_MIN_CLIENT_VERSION = "issueversion";
  public static final String JSON_BACKGROUND_COLOUR = "backgroundcolour";
  public static final String JSON_LOCAL_COVER = "localcoverpath";
  public static final String JSON_COVER_DOWNLOAD_PATH = "coverimage";
  public static final String JSON_DOWNLOAD_PATH = "filedownload";
  public static final String JSON_FILE_PATH = "filepath";

  // column names in the database
  public static final String FIELD_NAME_DOWNLOADED = "issuedownloaded";
  /**
   * Each of these column names matches the columnName of one annotated field below, so queries can
   * name columns without repeating the literals.
   */
  public static final String FIELD_NAME_DOWNLOAD_ID = "issuedownloadid";
  public static final String FIELD_NAME_ISSUE_PACKAGE_ID = "issuePackageId";
  public static final String FIELD_NAME_ISSUE_COVER_ID = "issueCoverId";
  public static final String FIELD_NAME_ISSUE_LAST_PAGE_INDEX = "lastPageIndex";
  public static final String FIELD_NAME_BOUGHT = "issuebought";
  public static final String FIELD_NAME_HIDE = "hidden";
  public static final String FIELD_NAME_BILLING = "billingid";
  public static final String FIELD_NAME_ONSALE_DATE = "onsaledate";
  public static final String FIELD_NAME_FREE = "free";

  @DatabaseField(columnName = FIELD_NAME_DOWNLOADED)
  private boolean downloaded;

  @DatabaseField(columnName = "issuedownloadpaused")
  private boolean downloadPaused;

  @DatabaseField(columnName = FIELD_NAME_DOWNLOAD_ID)
  private Long downloadId;

  @DatabaseField(columnName = FIELD_NAME_ISSUE_COVER_ID)
  private Long issueCoverId;

  @DatabaseField(columnName = FIELD_NAME_ISSUE_PACKAGE_ID)
  private Long issuePackageId;

  @DatabaseField(columnName = "issuedownloading")
  private boolean downloading;

  /**
   * This is the table's primary key, so the table holds at most one row per ID. equals and
   * hashCode also rely on this field alone.
   */
  @DatabaseField(columnName = "issueid", id = true)
  private Long issueId;

  @DatabaseField(columnName = FIELD_NAME_BOUGHT)
  private boolean issueBought;

  @DatabaseField(columnName = "issueprocessed")
  private boolean processed;

  @DatabaseField(columnName = "issueprocessing")
  private boolean processing;

  @DatabaseField(columnName = "issueimagescreated")
  private boolean createdImages;

  @DatabaseField(columnName = 	"issueimagescreating")
  private boolean creatingImages;

  @DatabaseField(columnName = "title")
  private String title;

  @DatabaseField(columnName = "description")
  private String description;

  @DatabaseField(columnName = FIELD_NAME_ONSALE_DATE)
  private Long onSaleDate;

  @DatabaseField(columnName = "price")
  private String issuePrice;

  /**
   * Starts true, so an Issue built in code counts as free until setFreeIssue(false) is called.
   */
  @DatabaseField(columnName = FIELD_NAME_FREE)
  private boolean freeIssue = true;

  @DatabaseField(columnName = FIELD_NAME_HIDE)
  private boolean hiddenIssue;

  @DatabaseField(columnName = "streamingissue")
  private boolean streamingIssue;

  @DatabaseField(columnName = "minclientversion")
  private String minClientVersion;

  @DatabaseField(columnName = "backgroundcolour")
  private String backgroundColour;

  @DatabaseField(columnName = "issueorientation")
  private int orientation;

  @DatabaseField(columnName = "pinchzoom")
  private boolean pinchzoom;

  @DatabaseField(columnName = FIELD_NAME_BILLING)
  private String billingId;

  @DatabaseField(columnName = FIELD_NAME_ISSUE_LAST_PAGE_INDEX)
  private int lastPageIndex;

  private Long fileVersion;
  
  private HashMap<String, String> customInterfaces;

  private boolean scrubberEnabled;

  private boolean scrollingEnabled;

  private boolean navigationEnabled;

  /**
   * Sections as set from outside. The stacks inside them are copied into stackList only on its
   * first build.
   */
  private List<Section> sections;
  
  /**
   * Flattened stacks in section order. It stays null until the first call that needs it, after
   * which every stack method works on this list.
   */
  private List<Stack> stackList;

  /**
   * Derived from issueId alone so it agrees with equals. The result is 31 * 1 +
   * issueId.hashCode(), so an ID of 5 gives 36 and a null ID gives 31.
   */
  @Override
  public int hashCode() {
    final int PRIME = 31;
    int result = 1;
    result = PRIME * result + ((issueId == null) ? 0
        : issueId.hashCode());

    return result;
  }

  /**
   * Two issues are equal when their IDs match, whatever their other fields hold. Two issues whose
   * IDs are both null also count as equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    Issue other = (Issue) obj;
    if (issueId == null) {
      if (other.issueId != null)
        return false;
    } else if (!issueId.equals(other.issueId))
      return false;
    return true;
  }

  /**
   * Sorts the earliest on-sale date first: 100 against 200 gives a negative result. Both issues
   * need a non-null date because the Long is dereferenced. Equal dates return 0 even for different
   * IDs, although equals looks only at issueId.
   */
  public int compareTo(Issue issue) {
    
    // ascending order
    return this.getOnSaleDate().compareTo(issue.getOnSaleDate());

  }

  /**
   * True only when at least one section has been set; a null or empty list counts as no manifest.
   */
  public boolean isManifest() {
    
    return sections != null && sections.size() > 0;

  }

  public boolean isNavigationEnabled() {
    return navigationEnabled;
  }

  public void setNavigationEnabled(boolean enabled ) {
    navigationEnabled = enabled;
  }

  public boolean isScrollingEnabled() {
    return scrollingEnabled;
  }

  public void setScrollingEnabled(boolean enabled ) {
    scrollingEnabled = enabled;
  }

  public boolean isScrubberEnabled() {
    return scrubberEnabled;
  }

  public void setScrubberEnabled(boolean enabled ) {
    scrubberEnabled = enabled;
  }

  public Long getIssueId() {
    return issueId;
  }

  public void setIssueId(Long issueId) {
    this.issueId = issueId;
  }

  public String getBillingId() {
    return billingId;
  }

  public void setBillingId(String billingId) {
    this.billingId = billingId;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {

    this.title = title;

  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Long getOnSaleDate() {

    return onSaleDate;

  }

  public void setOnSaleDate(Long onSaleDate) {

    this.onSaleDate = onSaleDate;

  }

  public String getIssuePrice() {
    return issuePrice;
  }

  public void setIssuePrice(String issuePrice) {
    this.issuePrice = issuePrice;
  }

  public boolean isFreeIssue() {
    return freeIssue;
  }

  public void setFreeIssue(boolean isFreeIssue) {
    this.freeIssue = isFreeIssue;
  }

  public boolean isHiddenIssue() {
    return hiddenIssue;
  }

  public void setHiddenIssue(boolean hiddenIssue) {
    this.hiddenIssue = hiddenIssue;
  }

  public boolean isStreamingIssue() {

    return streamingIssue;

  }

  public void setStreamingIssue(boolean streamingIssue) {

    this.streamingIssue = streamingIssue;

  }

  public int getOrientation() {

    return orientation;

  }

  public void setOrientation(int orientation) {

    this.orientation = orientation;

  }

  public boolean isPinchzoom() {
    return pinchzoom;
  }

  public void setPinchzoom(boolean pinchzoom) {
    this.pinchzoom = pinchzoom;
  }

  public String getMinClientVersion() {
    return minClientVersion;
  }

  public void setMinClientVersion(String minClientVersion) {
    this.minClientVersion = minClientVersion;
  }

  public String getBackgroundColour() {

    return backgroundColour;

  }

  public void setBackgroundColour(String backgroundColour) {

    this.backgroundColour = backgroundColour;

  }

  public boolean isIssueBought() {
    return issueBought;
  }

  public void setIssueBought(boolean issueBought) {
    this.issueBought = issueBought;
  }

  public boolean isProcessed() {
    return processed;
  }

  public void setProcessed(boolean processed) {
    this.processed = processed;
  }

  public boolean isProcessing() {
    return processing;
  }

  public void setProcessing(boolean processing) {
    this.processing = processing;
  }

  public boolean hasCreatedImages() {
    return createdImages;
  }

  public void setCreatedImages(boolean createdImages) {
    this.createdImages = createdImages;
  }

  public boolean isCreatingImages() {
    return creatingImages;
  }

  public void setCreatingImages( boolean creatingImages ) {
    this.creatingImages = creatingImages;
  }

  public boolean isDownloading() {
    return downloading;
  }

  public void setDownloading(boolean downloading) {
    this.downloading = downloading;
  }

  public boolean getDownloaded() {
    return downloaded;
  }

  public void setDownloaded(boolean downloaded) {
    this.downloaded = downloaded;
  }

  public Long getDownloadId() {
    return downloadId;
  }

  public void setDownloadId(Long downloadId) {
    this.downloadId = downloadId;
  }

  public List<Section> getSections() {
    return sections;
  }

  public void setSections(List<Section> sections) {
    this.sections = sections;
  }

  public HashMap<String, String> getCustomInterfaces() {
    return customInterfaces;
  }

  public void setCustomInterfaces(HashMap<String, String> customInterfaces) {
    this.customInterfaces = customInterfaces;
  }

  public void setFileVersion(Long fileVersion) {
    this.fileVersion = fileVersion;
  }

  public boolean isDownloadPaused() {
    return downloadPaused;
  }

  public void setDownloadPaused(boolean downloadPaused) {
    this.downloadPaused = downloadPaused;
  }

  public Long getIssuePackageId() {
    return issuePackageId;
  }

  public void setIssuePackageId(Long issuePackageId) {
    this.issuePackageId = issuePackageId;
  }

  public Long getIssueCoverId() {
    return issueCoverId;
  }

  public void setIssueCoverId(Long issueCoverId) {
    this.issueCoverId = issueCoverId;
  }

  public int getLastPageIndex() {
    return lastPageIndex;
  }

  public void setLastPageIndex(int lastPageIndex) {
    this.lastPageIndex = lastPageIndex;
  }

  /**
   * Both ways of counting as downloaded need the downloaded flag. In the first, the package's
   * Download record is found by issuePackageId, and the first JSON path under its downloaded path
   * must name an existing file. Failing that, a streaming issue counts when its download
   * directory, named from the issue ID (42 gives "42"), holds a file named manifest. Because &&
   * and || short-circuit, no record or file lookup runs while downloaded is false.
   */
  public boolean hasIssueBeenDownload() {

    boolean hasIssueDownloaded = (getDownloaded() &&
        FileHelper.fileExists(FileHelper.getFirstJsonPathFromDir(OrmLiteDownloadDAO.getInstance().
            getDownload(getIssuePackageId()).getDownloadedPath()))) ||
        (getDownloaded() && isStreamingIssue() &&
            FileHelper.checkForFileName(FileHelper.getDownloadDirectory("" + getIssueId(), MainActivity.proofingEnabled), "manifest"));

    return hasIssueDownloaded;

  }
  
  /**
   * Appends every non-null stack to stackList, section by section in list order. Null sections and
   * null stacks are skipped, but each section's own stack list must be non-null. Calling it again
   * on a built list appends the same stacks a second time.
   */
  public void populateStackList() {
    
    if ( sections != null ) {
      int sectionCount = sections.size();
      for ( int i = 0; i < sectionCount; i++ ) {
        Section section = getSections().get( i );
        if ( section != null ) {
          int stackCount = section.getStacks().size();
          for ( int j = 0; j < stackCount; j++ ) {
            Stack stack = section.getStacks().get( j );
            if ( stack != null ) {
              addStackToList(stack);
            }
          }
        }
      }
    }
    
  }
  
  /**
   * Builds the list only once. After that, a non-null stackList is never rebuilt from sections,
   * even if setSections replaces them.
   */
  private void createStackList() {
    
    if ( stackList == null ) {
      // Assigned before populating because populateStackList calls addStackToList, which calls
      // back here. The non-null field ends that recursion after one level.
      stackList = new ArrayList<Stack>();
      populateStackList();
    }
    
  }
  
  public void appendStackToList(Stack stack) {
    addStackToList(stack);
  }
  
  /**
   * On first use the sections' stacks go in before the given stack. With sections holding three
   * stacks, the first addStackToList call leaves four, with the new stack at index 3.
   */
  public void addStackToList(Stack stack) {
    
    createStackList();
    
    if ( stackList != null ) {
      stackList.add(stack);
    }
    
  }
  
  /**
   * Inserts before the element now at pos when 0 <= pos < size; any other pos, including size
   * itself or a negative number, appends. With three stacks, pos 1 puts the new stack at index 1,
   * while pos 3 or -1 puts it at index 3.
   */
  public void insertStackIntoList(int pos, Stack stack) {
    
    createStackList();
    
    if ( stackList != null ) {
      if ( pos >=0 && pos < stackList.size() ) {
        stackList.add(pos, stack);
      } else {
        stackList.add(stack);
      }
    }
    
  }
  
  /**
   * Out-of-range positions are ignored, so nothing is removed and no exception is raised.
   */
  public void removeStackFromList(int pos){
    
    createStackList();
    
    if (stackList != null) {
      if (pos >= 0 && pos < stackList.size()) {
        stackList.remove(pos);
      }
    }
    
  }
  
  /**
   * Empties the list but keeps it non-null, so later calls do not rebuild it from sections. It
   * stays empty until stacks are added again.
   */
  public void clearStackList() {
    if (stackList != null) {
      stackList.clear();
    }
  }
  
  /**
   * Returns null for any position outside 0 to size minus 1.
   */
  public Stack getStackAtPosition(int pos) {
    
    Stack returnStack = null;
    
    createStackList();
    
    if ( stackList != null ) {
      if ( pos >=0 && pos < stackList.size() ) {
        returnStack = stackList.get(pos);
      }
    }
    
    return returnStack;
    
  }
  
  /**
   * Unlike the other stack methods, this one does not build the list. It therefore returns 0 on a
   * fresh issue even when its sections hold stacks.
   */
  public int getStackListSize() {
    
    int returnCount = 0;
    
    if ( stackList != null )  {
      returnCount = stackList.size();
    }
    
    return returnCount;
    
  }
  
  public Stack getStackGivenLandscapePosition(int landscapePosition) {
    
    return getStackGivenLandscapePosition(landscapePosition, false);
    
  }
  
  /**
   * Scans in list order and returns the first stack whose landscape position matches. With
   * leftPageOnly, matching stacks that are not left pages are passed over and the scan continues.
   * Returns null when nothing qualifies.
   */
  public Stack getStackGivenLandscapePosition(int landscapePosition, boolean leftPageOnly) {
    
    Stack returnStack = null;
    
    createStackList();
    
    for ( Stack stack : stackList ) {
      if ( stack.landscapePosition() == landscapePosition ){
        if ( leftPageOnly ) {
          if ( stack.isLeftPage() ) {
            returnStack = stack;
            break;
            
          }
        } else {
          
          returnStack = stack;
          break;
          
        }
      }
    }
    
    return returnStack;
    
  }
  
  /**
   * Returns the first stack in list order with the given portrait position, or null.
   */
  public Stack getStackGivenPortraitPosition(int portraitPosition) {
    
    Stack returnStack = null;
    
    createStackList();
    
    for ( Stack stack : stackList ) {
      if ( stack.portraitPosition() == portraitPosition ){
        
        returnStack = stack;
        break;
      }
    }
    
    return returnStack;
    
  }

}
