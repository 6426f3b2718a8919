/*
 * Shows one issue as full-screen swipeable pages, with optional scrubber, action bar, parent
 * guard, custom overlays and audio. onCreate reads the issue id and orientation lock from the
 * intent, wires the pager's page-change listener and starts a CreateManifestTask. Its
 * finishedCreatingManifest callback then adds the hidden scrubber and action-bar fragments, sets
 * the zoom flag and installs the adapter. After a short delay it jumps to the page stored in the
 * database. Each page turn saves the page as a portrait index, reloads the overlay interface and
 * refreshes interactive layers. The IssuePDF singleton and the static page count are shared with
 * the adapter, fragments and scrubber.
 */
package com.alrefen.imcreader.renderer;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.alrefen.imcreader.MainActivity;
import com.alrefen.imcreader.R;
import com.alrefen.imcreader.callbacks.CreateManifestCallback;
import com.alrefen.imcreader.callbacks.ParentGuardInterface;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.OrmLiteIssueDAO;
import com.alrefen.imcreader.data.OrmLiteSubscriptionDAO;
import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.objects.ParentGuard;
import com.alrefen.imcreader.objects.TogglableViewPager;
import com.alrefen.imcreader.objects.ZoomableRelativeLayout;
import com.alrefen.imcreader.renderer.objects.AudioObject;
import com.alrefen.imcreader.renderer.objects.OverlayAudioObject;
import com.alrefen.imcreader.renderer.objects.SoundManager;
import com.alrefen.imcreader.renderer.pageviews.CustomInterfaceView;
import com.alrefen.imcreader.storefront.SimpleWebView;
import com.alrefen.imcreader.tasks.CreateManifestTask;
import com.alrefen.imcreader.util.SupportUtilities;

import fr.castorflex.android.verticalviewpager.VerticalViewPager;

import java.io.IOException;

/**
 * The activity is also the callback target for the manifest task, the scrubber and the parent
 * guard. Most of its behaviour depends on state that exists only after finishedCreatingManifest
 * has run: the IssuePDF instance, the pager adapter and the optional fragments.
 */
public class RendererActivity extends FragmentActivity implements RendererInterface, CreateManifestCallback, RendererScrubber.RendererScrubberListener, ParentGuardInterface {

	/**
	 * Holds the bundle last passed to onCreate, so it is null on a fresh launch and replaced on
	 * every recreation; it is static so other classes can read it without a reference to the
	 * activity.
	 */
	public static Bundle savedBundle;
    /**
     * Carries overlay audio settings from onSaveInstanceState to onResume. It is an instance field
     * and is not written into the saved state, so it only helps when the same activity instance
     * resumes.
     */
    private Bundle restoreBundle = null;
    
    private ParentGuard parentGuard;

    /**
     * Stops a second overlay fragment from being added while the first add is still pending.
     * findFragmentByTag returns null until an asynchronous commit has run, so a tag lookup alone
     * would not catch this.
     */
    private boolean overlayAudioCreated = false;

	/**
	 * Number of pager screens reported by the manifest task. FragAdapter.getCount returns it
	 * directly, so it must be set before the adapter is attached.
	 */
	public static int pageViewerScreenCount;
	/**
	 * Position that setCurrentOrientation converts when the device orientation changes.
	 */
	private int	currentPos = 0;
    private int portraitPagePostion = 0;
	
	public static final String LANDSCAPE_POSITION = "landscapePosition";
	public static final String PORTRAIT_POSITION = "portraitposition";

    /**
     * Null when neither the intent nor the saved state supplies an id; then no manifest task is
     * started and the pager stays empty.
     */
    private Long issueId;

	public FragAdapter fragAdapter;
	private TogglableViewPager viewPager;
	/**
	 * Filled in onActivityResult from the BITMAP extra of a finished child activity; static so
	 * other classes can read it.
	 */
	public static String encodedBitmap;

	/**
	 * Set in onCreate and cleared in onDestroy, so it is true only while this renderer instance is
	 * alive.
	 */
	public boolean rendererOpen = false;
	/**
	 * Checked in finishedCreatingManifest so that a manifest arriving after destruction adds no
	 * fragments.
	 */
	public boolean activityDestroyed=false;
	
	private MediaPlayer audioPlayer;
	
	/**
	 * Last Configuration orientation the pager position was adapted to. It starts at 0
	 * (ORIENTATION_UNDEFINED), so the first setCurrentOrientation call always differs and converts
	 * the position. It is restored from saved state after a rotation.
	 */
	private int	currentOrientation;
	
	/**
	 * Set as the last step of onCreate; onSaveInstanceState saves nothing until it is true,
	 * because the pager is not yet available before then.
	 */
	private boolean screenLoaded = false;
	
	/**
	 * These three flags come from boolean resources in onCreate and are static so other components
	 * can consult them.
	 */
	public static boolean standaloneApp = false;
	public static boolean isProofApp = false;
	public static boolean parentGuardEnabled = false;
	
	// flag indicating whether pinch zoom is enabled for the pages
	public static boolean pinchZoomEnabled = true;
	
	//Overlay view holding custom interfaces
	private RelativeLayout overlayView;
	
	/**
	 * Both fragments are created only if the issue enables them, so they stay null otherwise;
	 * every show, hide and toggle checks for null first.
	 */
	private RendererActionBar rendererActionBar;
	private RendererScrubber rendererScrubber;

	// last landscape page remembered
	private int lastLandscapePage = 0;
	/**
	 * Portrait index read from the database by goToPage(); the landscape index is derived from it.
	 */
	private int lastPortraitPage = 0;

    // last page that we visited
    private int lastPage;

    // Flag indicating whether the user moved a page
    public static boolean hasMovedPage = false;
	
	/**
	 * Order matters here: window features before setContentView, the pager listener before the
	 * adapter exists, and the manifest task last, because its callback needs the pager.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedBundle = savedInstanceState;
		// Plays the slide-in animation; onBackPressed uses the matching slide-out when finishing.
		this.overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
		// requestWindowFeature must run before setContentView below, or the framework throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// getActionBar returns null when the theme has no action bar, hence the check.
		if (getActionBar() != null) {
			getActionBar().hide();
		}
		rendererOpen = true;
		
		standaloneApp = getResources().getBoolean(R.bool.standalone_app);
		isProofApp = getResources().getBoolean(R.bool.proofing_enabled);
		parentGuardEnabled = getResources().getBoolean(R.bool.parent_guard_enabled);

        Bundle extras = getIntent().getExtras();
        
        
        
        if (extras != null) {
            // Bundle.getLong returns 0 for a missing key, so a missing or zero id is treated as no
            // id.
            if (extras.getLong("issueId") > 0) {
                issueId = Long.valueOf(extras.getLong("issueId"));
            }
            // Only the two known orientation values lock the screen; any other value leaves
            // rotation free.
            if (extras.getInt("issueOrientation") == Issue.ISSUE_ORIENTATION_LANDSCAPE) {
            	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	} else if(extras.getInt("issueOrientation") == Issue.ISSUE_ORIENTATION_PORTRAIT){
        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	}
        }

        // Falls back to the saved state when the intent gave no id. A missing key there yields 0,
        // not null.
        if (null == issueId && savedInstanceState != null) {
            issueId = savedInstanceState.getLong("issueId");
        }
        
        if (savedInstanceState != null) {
            int thisOrientation = this.getResources().getConfiguration().orientation;
            // Restoring the old orientation lets setCurrentOrientation see a rotation and convert
            // the position.
            currentOrientation = savedInstanceState.getInt("currentOrientation", 0);
            if (thisOrientation != Configuration.ORIENTATION_PORTRAIT) {
                if (portraitPagePostion > 0) {
                    Log.v("IMCReader", "[][]" + String.valueOf(lastPage));
                }
            }
        }

		setContentView(R.layout.renderer_main);

		overlayView = (RelativeLayout) findViewById(R.id.overlayView);
		viewPager = (TogglableViewPager) findViewById(R.id.viewPager);
		// Keeps one page on each side of the current one alive, limiting how many page fragments
		// are in memory at once.
		viewPager.setOffscreenPageLimit(1);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {

                // Any page turn hides the scrubber and the action bar.
                showRendererScrubber(false);
                // Runs before savePortraitPositionToDatabase updates lastPage, so layoutPageViewer
                // compares the new item with the page shown before this turn.
                layoutPageViewer();
                // The custom interface overlay follows the page now shown.
                loadCustomInterfaceWithId(IssuePDF.getInstance().getCustomInterfaceIdForPage(SupportUtilities.isLandscape(RendererActivity.this) ? IssuePDF.getInstance().pagePositionForLeftHandPage(position) : position, 0));

                // Persists the reading position and records the new page as lastPage for the next
                // layoutPageViewer call.
                savePortraitPositionToDatabase();
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
		
        if (issueId != null) {
            // THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of
            // queueing behind them. The result arrives in finishedCreatingManifest on the UI
            // thread.
            new CreateManifestTask (this, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issueId);
        }

        screenLoaded = true;
	}

    /**
     * Walks the pager's live children. For current item 3, the child holding the view tagged
     * page_3 gets its interactive layer shown, and every other child gets it hidden.
     */
    public void layoutPageViewer() {

        int count = viewPager.getChildCount();
        for (int x = 0; x < count; x++) {
            View v = viewPager.getChildAt(x);
            if (v != null) {
                int requiredTagInteger = viewPager.getCurrentItem();
                View view = v.findViewWithTag("page_" + requiredTagInteger);
                if (view != null) {
                    //fragment
                    if (lastPage != viewPager.getCurrentItem()) {
                        showObjectsForView(view, true);
                    }
                }
                else {
                    showObjectsForView(v, false);
                }
            }
        }

    }

    /**
     * The reading position is always stored as a portrait index, so it stays valid whichever
     * orientation the issue is reopened in. In landscape, IssuePDF converts the spread position
     * back to portrait.
     */
    private void savePortraitPositionToDatabase() {

        lastPage = viewPager.getCurrentItem();

        // getIssue is null until the issue has been loaded, and then nothing is saved.
        Issue issue = IssuePDF.getInstance().getIssue();
        if (issue != null) {
            int portraitPosition;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                portraitPosition = lastPage;
            } else {
                portraitPosition = IssuePDF.getInstance().getPortraitPositionFromLandscapePosition(lastPage, false);
            }
            Log.v("IMCReader", "portraitPosition=" + portraitPosition);
            issue.setLastPageIndex(portraitPosition);
            OrmLiteIssueDAO.getInstance().saveIssueToDB(IssuePDF.getInstance().getIssue());
        }
    }
	
	/**
	 * Finds the current page's ZoomableRelativeLayout, either directly or inside a nested vertical
	 * pager, and shows or hides its interactive layer. The change is posted to the layout so it
	 * runs after pending layout work on the UI thread.
	 */
	private void showObjectsForView(View viewGroup, final boolean showObjects) {

		if (viewGroup != null) {

            if (viewGroup.findViewWithTag("VerticalViewPager") != null) {

                VerticalViewPager verticalViewPager = (VerticalViewPager) viewGroup.findViewWithTag("VerticalViewPager");

                if (verticalViewPager != null) {

                    // For a vertical pager, the child at the index of its current item is used.
                    View childView = verticalViewPager.getChildAt(verticalViewPager.getCurrentItem());
                    if (childView != null) {

                        final ZoomableRelativeLayout zoomableRelativeLayout = (ZoomableRelativeLayout) childView.findViewById(R.id.interactiveContainer);
                        if (zoomableRelativeLayout != null) {
                            zoomableRelativeLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (showObjects) {
                                        zoomableRelativeLayout.showInteractiveLayer();
                                    }
                                    else {
                                        zoomableRelativeLayout.hideInteractiveLayer();
                                    }
                                }
                            });
                        }
                    }
                }
            }
            else {

                final ZoomableRelativeLayout zoomableRelativeLayout = (ZoomableRelativeLayout) viewGroup.findViewById(R.id.interactiveContainer);
                if (zoomableRelativeLayout != null) {
                    zoomableRelativeLayout.post(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }

            }

        }

	}
	
	/**
	 * Rebuilds the overlay audio player from the keys written by getOverlayAudioPlayerBundle,
	 * resuming at the saved time. The bundle is cleared afterwards so the rebuild happens only
	 * once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        if (restoreBundle != null && restoreBundle.getBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "visible")) {
            AudioObject audioObject = new AudioObject(this);
            audioObject.loop = restoreBundle.getBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "loop");
            audioObject.isUrl = restoreBundle.getBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "url");
            audioObject.currentPosition = restoreBundle.getInt(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "time");
            audioObject.path = restoreBundle.getString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "path");
            audioObject.fileArtist = restoreBundle.getString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "artist");
            audioObject.fileTrack = restoreBundle.getString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "track");
            startOverlayAudioPlayer(audioObject);
            restoreBundle = null;
        }
	}
	
	/**
	 * Acts only when the orientation differs from the last one handled. Portrait uses
	 * getPositionForPortrait. Landscape uses getPositionForLandscape for spread sections and
	 * getPositionForPortrait for all other sections. The new orientation is recorded afterwards,
	 * so repeated calls do nothing.
	 */
	public void setCurrentOrientation() {
		int newOrientation = this.getResources().getConfiguration().orientation;
		
		if (newOrientation != this.currentOrientation){

			if (newOrientation == Configuration.ORIENTATION_PORTRAIT){
				if(viewPager != null) {
                    getPositionForPortrait(currentPos);
                    viewPager.setCurrentItem(getPositionForPortrait(currentPos), false);
                }
			} else{
				if(viewPager !=null){
						
					if (IssuePDF.getInstance().getPageOrientationForSection( currentPos, SupportUtilities.isLandscape(this)) == Section.ORIENTATION_SPREAD){
						viewPager.setCurrentItem(getPositionForLandscape(currentPos), false);
					} else {
						viewPager.setCurrentItem(getPositionForPortrait(currentPos), false);
					}
				}
					
			}
			this.currentOrientation = newOrientation;
		}
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  
	  // Reports activity start and stop to the Google Analytics EasyTracker so the screen session
	  // is measured.
	  EasyTracker.getInstance(this).activityStart(this);
	  
	}
	
	@Override
	public void onStop() {
	  super.onStop();
	  
	  EasyTracker.getInstance(this).activityStop(this);
	  
	}
	
	/**
	 * Stops both audio paths, releases the pager's views and drops the fragment references. The
	 * shared IssuePDF state is then cleaned so the next renderer starts fresh. Later callbacks
	 * such as the delayed runnable in finishedCreatingManifest check viewPager for null because of
	 * this.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();

		SoundManager.getInstance().stopPlaying();
		stopInlineAudio();
		
		viewPager.destroyDrawingCache();
		viewPager.removeAllViewsInLayout();
		viewPager.removeAllViews();
		viewPager = null;
		
		rendererScrubber = null;
		rendererActionBar = null;
		
		rendererOpen = false;
		activityDestroyed=true;
		
		if (IssuePDF.getInstance() != null) {
			IssuePDF.getInstance().cleanIssuePDF();
		}
	}

    public ParentGuard getParentGuard() {
        return parentGuard;
    }

	/**
	 * Writes the issue id and orientation for onCreate to read back. A visible overlay player is
	 * captured into restoreBundle and its fragment removed, so the fragment manager does not
	 * restore it by itself; onResume re-adds it instead.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		if(screenLoaded){
			int viewpagerCurrentItem = viewPager.getCurrentItem();

			if (currentOrientation == Configuration.ORIENTATION_PORTRAIT){
				IssuePDF.getInstance().getLandscapePositionFromPortraitPosition(viewpagerCurrentItem);
			} else if (IssuePDF.getInstance() != null) { // none until the manifest task opens the issue
				IssuePDF.getInstance().getPortraitPositionFromLandscapePosition(viewpagerCurrentItem, true);
			}
			
			savedInstanceState.putLong("issueId", this.issueId);
			savedInstanceState.putInt("currentOrientation", this.currentOrientation);

            if (hasOverlayAudioPlayer()) {
                if (restoreBundle == null) {
                    restoreBundle = new Bundle();
                }
                restoreBundle.putAll(getOverlayAudioPlayerBundle());
                removeAudioOverlayPlayer();
            }

		}
	}
	
	public Long getCurrentIssueID() {
		return this.issueId;
	}
		
	/**
	 * For a spread section, position p maps to 2p − 1; for example, 3 becomes 5. All other
	 * sections keep the position unchanged.
	 */
	public int getPositionForPortrait(int pos) {
		if ( IssuePDF.getInstance().getPageOrientationForSection( pos, SupportUtilities.isLandscape(this)) == Section.ORIENTATION_SPREAD){
			return (( pos * 2 ) - 1);
		} else {
			return pos;
		}
			
	}
		
	/**
	 * For a spread section, the result is integer division by two, so 4 and 5 both map to 2. For
	 * other sections, getPositionForPortrait performs the same section test and returns the
	 * position unchanged.
	 */
	public int getPositionForLandscape(int pos) {
		if ( IssuePDF.getInstance().getPageOrientationForSection( pos, SupportUtilities.isLandscape(this)) == Section.ORIENTATION_SPREAD){
			if ( (pos % 2) == 0) {
				return pos / 2;
			} else {
				return (pos / 2);  
			}
		} else {
			return getPositionForPortrait(pos);
		}
	}
	
	@Override
	public void onBackPressed() {
		// In a standalone app the back key does nothing.
		if( ! standaloneApp){
			
			// With parent guard enabled, leaving needs the password. The guard is given the EXIT
			// action to carry out afterwards. Until the manifest is read there is no guard yet, and
			// the key does nothing.
			if(parentGuardEnabled){
		
				Bundle bundle = new Bundle();
				bundle.putSerializable("parent.guard.action", ParentGuard.Action.EXIT);
		
				if (parentGuard != null)
					parentGuard.checkForCorrectPassword(bundle);
	
			} else if(!parentGuardEnabled && !isProofApp){
				// Plain reader: closes with the reverse slide animation.
				finish();
				this.overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);	
			} else {
				// Proofing build without parent guard: opens the main screen for a result instead
				// of finishing.
				Intent intent = new Intent(this, MainActivity.class);
				startActivityForResult(intent, 0);
			}
		}
	}
	
	@Override
	public void goToPage(int page) {
		int usePage = page;
		if (SupportUtilities.isLandscape(this)) {
			usePage = IssuePDF.getInstance().getLandscapePositionFromPortraitPosition(page);
		}
		if (viewPager != null) {
			viewPager.setCurrentItem(usePage, false);
            layoutPageViewer();
        }
	}
	
	/**
	 * Restores the reading position from the database. It needs issueId and the IssuePDF instance,
	 * so it is only called from the delayed runnable after the manifest exists.
	 */
	public void goToPage() {

        lastPortraitPage = OrmLiteIssueDAO.getInstance().getIssue(issueId).getLastPageIndex();
        lastLandscapePage = IssuePDF.getInstance().getLandscapePositionFromPortraitPosition(lastPortraitPage);

		if (SupportUtilities.isLandscape(this)) {
			if (viewPager != null) {
				viewPager.setCurrentItem(lastLandscapePage, false);
			}
		} else {
			if (viewPager != null) {
				viewPager.setCurrentItem(lastPortraitPage, false);
			}
		}
	}

    
    
	
	@Override
	public void goToLink(String url) {
		processLink(url);
	}
	
	/**
	 * Dispatches on the URL scheme. The store and internal schemes are matched case-insensitively,
	 * mailto only in lower case, and anything else opens in the in-app web view. Result code 201
	 * tells the caller to leave the reader.
	 */
	public void processLink(String url) {
		if (url.startsWith("mailto:")) {
			
			MailTo mt = MailTo.parse(url);
			Intent i = SimpleWebView.newEmailIntent(mt.getTo(),mt.getSubject(),mt.getBody(),mt.getCc()); 
			startActivity(i);  
			
		} else if (url.toLowerCase().startsWith("amzn://")) {
			
			Intent goToAmazonStore = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			goToAmazonStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(goToAmazonStore);
			
		} else if (url.toLowerCase().startsWith("market://")) {
			
			// A Google Play store link was opened
			Intent goToPlayStore = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			goToPlayStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(goToPlayStore);
			
		} else if (url.toLowerCase().startsWith("buysubscription://")) {
			
			if (OrmLiteSubscriptionDAO.getInstance().getSubscriptionWithSKU(url.replace("buysubscription://", "")) != null) {
				Intent intent = new Intent();
				intent.putExtra("com.alrefen.imcreader.data.subscription", url.replace("buysubscription://", ""));
				setResult(201, intent);
				finish();
			} else {
				setResult(201);
				finish();
			}
			
		} else if (url.toLowerCase().startsWith("showinternal://")) {
			
			setResult(201);
			finish();
			
		} else {
			
			// The link was a web link
			Intent intent = new Intent(this, SimpleWebView.class);
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}

	@Override
	public void goToEmailClient(String emailAddress) {
		// Opens a chooser for sending a mail to the given address, with empty subject and body.
		Intent i = new Intent(Intent.ACTION_SEND);  
        i.setType("plain/text");  
        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });    
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
        i.putExtra(android.content.Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(i, "")); 
	}
	
	/**
	 * Shows or hides the scrubber and action bar in one transaction, posted to run after the
	 * current message. These are framework fragments, separate from the support manager that holds
	 * the pages. IllegalStateException is caught because committing after the state has been saved
	 * throws.
	 */
	public void showRendererScrubber(final boolean scrubberVisible) {
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				try {
					FragmentTransaction transaction = getFragmentManager().beginTransaction();

					if (rendererScrubber != null) {
						if (scrubberVisible) {
							transaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
							transaction.show(rendererScrubber);
							int currItem = 0;
							if (currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
								IssuePDF.getInstance().pagePositionForLeftHandPage(currItem);
							}
							else {
								currItem = getCurrentPage();
							}
							rendererScrubber.setScrubberToCurrentPage(currItem);
						} else {
							transaction.setTransition(FragmentTransaction.TRANSIT_EXIT_MASK);
							transaction.hide(rendererScrubber);
						}
					}

					if (rendererActionBar != null) {
						if (scrubberVisible) {
							transaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
							transaction.show(rendererActionBar);
						} else {
							transaction.setTransition(FragmentTransaction.TRANSIT_EXIT_MASK);
							transaction.hide(rendererActionBar);
						}
					}

					transaction.commit();

				} catch (IllegalStateException ise) {
					ise.printStackTrace();
				}
			}
			
		});
	}
	
	/**
	 * Flips each fragment's visibility on its own. Whenever either one is shown, the scrubber is
	 * set to the pager's current item.
	 */
	public void toggleRendererScrubber() {
		new Handler().post(new Runnable() {
			
			@Override
			public void run() {
				try {
					FragmentTransaction transaction = getFragmentManager().beginTransaction();

					if (rendererScrubber != null) {
						if (!rendererScrubber.isVisible()) {
							transaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
							transaction.show(rendererScrubber);
							
							int currItem = viewPager.getCurrentItem();
							rendererScrubber.setScrubberToCurrentPage(currItem);
						} else {
							transaction.setTransition(FragmentTransaction.TRANSIT_EXIT_MASK);
							transaction.hide(rendererScrubber);
						}
					}

					if (rendererActionBar != null) {
						if (!rendererActionBar.isVisible()) {
							transaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
							if (rendererScrubber != null) {
								rendererScrubber.setScrubberToCurrentPage(viewPager.getCurrentItem());
							}
							transaction.show(rendererActionBar);
						} else {
							transaction.setTransition(FragmentTransaction.TRANSIT_EXIT_MASK);
							transaction.hide(rendererActionBar);
						}
					}

					transaction.commit();

				} catch (IllegalStateException ise) {
					ise.printStackTrace();
				}
			}
			
		});
	}
	
	public int getCurrentPage() {
		// Falls back to 0 when the pager has been released in onDestroy.
		return (viewPager != null && viewPager.getCurrentItem() > 0 ? viewPager.getCurrentItem() : 0);
	}
	
	/**
	 * Reuses an existing overlay fragment by reconfiguring it and restarting its player. Otherwise
	 * it adds a new one once; commitAllowingStateLoss is used because this can run from onResume.
	 */
	public void startOverlayAudioPlayer(AudioObject audioObject) {
		
		OverlayAudioObject audioPlayer = (OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
		if (audioPlayer == null) {
            if (!overlayAudioCreated) {
                overlayAudioCreated = true;
                audioPlayer = new OverlayAudioObject();
                audioPlayer.setupFragmentFromAudioObject(audioObject);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.rendererContainer, audioPlayer, OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
                transaction.commitAllowingStateLoss();
            }
		} else {
			audioPlayer.setupFragmentFromAudioObject(audioObject);
			audioPlayer.setupAudioPlayer();
		}
	}

    /**
     * Detection is by fragment tag, the same tag used when the player is added.
     */
    public boolean hasOverlayAudioPlayer() {
        OverlayAudioObject audioPlayer = (OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
        if (audioPlayer != null)  {
            return true;
        }
        return false;
    }

    /**
     * Keys are the fragment tag plus a suffix, matching those read in onResume. With no player the
     * bundle is empty, so "visible" reads as false there.
     */
    public Bundle getOverlayAudioPlayerBundle() {
        Bundle bundle = new Bundle();
        OverlayAudioObject audioPlayer = (OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
        if (audioPlayer != null)  {
            bundle.putBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "visible", true);
            bundle.putBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "loop", audioPlayer.audioObject.loop);
            bundle.putBoolean(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "url", audioPlayer.audioObject.isUrl);
            bundle.putInt(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "time", audioPlayer.audioObject.currentPosition);
            bundle.putString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "path", audioPlayer.audioObject.path);
            bundle.putString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "artist", audioPlayer.audioObject.fileArtist);
            bundle.putString(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT + "track", audioPlayer.audioObject.fileTrack);
        }
        return bundle;
    }

    /**
     * The flag is reset even when no fragment is found, so the next startOverlayAudioPlayer can
     * add one.
     */
    public void removeAudioOverlayPlayer() {
        OverlayAudioObject audioPlayer = (OverlayAudioObject) getFragmentManager().findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT);
        if (audioPlayer != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(audioPlayer);
            transaction.commitAllowingStateLoss();
        }
        overlayAudioCreated = false;
    }
	
	/**
	 * Runs on the UI thread and attaches AudioCompletionListener after starting, so the clip
	 * restarts from 0 each time it ends.
	 */
	public void playInlineAudioWithLoop(final String path, final boolean isUrl) {

        runOnUiThread(new Runnable() {
            public void run() {
                playInlineAudio(path, isUrl);
                if (audioPlayer != null) {
                    audioPlayer.setOnCompletionListener(new AudioCompletionListener());
                }
            }
        });

		
	}

    /**
     * Loops playback by seeking to the start and playing again on completion.
     */
    public class AudioCompletionListener implements MediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {

            mediaPlayer.seekTo(0);
            mediaPlayer.start();

        }
    }

	
	/**
	 * stopInlineAudio releases and nulls the old player, so each call builds a new MediaPlayer.
	 * prepare is synchronous, so for a URL it blocks until enough data has loaded. If an
	 * IOException occurs, it is logged and nothing plays.
	 */
	public void playInlineAudio(String path, boolean isUrl) {
		stopInlineAudio();
		
		if (audioPlayer == null) {
			audioPlayer = new MediaPlayer();
		}
		
		try {
			audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			if (isUrl) {
				audioPlayer.setDataSource(path);
			} else {
				audioPlayer.setDataSource(getApplicationContext(), Uri.parse(path));
			}
			audioPlayer.prepare();
			audioPlayer.start();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void stopInlineAudio() {
		if (audioPlayer != null) {
			if (audioPlayer.isPlaying()) {
				audioPlayer.stop();
			}
            // The completion listener is removed before release so a looping listener cannot
            // restart the player.
            audioPlayer.setOnCompletionListener(null);
			audioPlayer.release();
			audioPlayer = null;
		}
	}
	
	@Override
	public void scrubberPageSelected(int position) {
		// Negative positions are ignored; others go through goToPage and are treated as portrait
		// indices.
		if (position >= 0) {
			goToPage(position);
		}
	}
	
	
	@Override
	public int scrubberGetPageCount() {
		 return IssuePDF.getInstance().countPages(false);
	}
	
	@Override
	public void scrubberSetOrientation() {
		setCurrentOrientation();
	}
	
	@Override
	public int scrubberCurrentPage() {
		return getCurrentPage();
	}

	@Override
	public String scrubberGetPathForThumbnailAtPosition(int position) {
		// This uses the getInstance overload that takes the activity and the issue id.
		return IssuePDF.getInstance(this, issueId.longValue()).getThumbnailPathForPage(position, 0);
	}
    
    @Override
    public int getPortraitPosition(int position) {
    	return IssuePDF.getInstance().portraitPosition(position, 0);
    }

    @Override
    public int getlandscapePosition(int position) {
    	return IssuePDF.getInstance().landscapePosition(position, 0);
    }
	
	
	/**
	 * Called when the manifest task finishes. A page count of 0 leaves the pager without an
	 * adapter. The fragments are added already hidden, so the later show and toggle calls only
	 * change visibility. The parent guard view is laid over the content.
	 */
	@Override
	public void finishedCreatingManifest(int numPages) {
		IssuePDF.getInstance(this, issueId.longValue());

		RendererActivity.pageViewerScreenCount = numPages;
		if (RendererActivity.pageViewerScreenCount > 0) {

			if (!activityDestroyed) {
				
				if (IssuePDF.getInstance(this, issueId.longValue()).scrubberEnabled()) {
					rendererScrubber = new RendererScrubber();
					FragmentTransaction fragTransaction  = getFragmentManager().beginTransaction();
					fragTransaction.add(R.id.rendererContainer, rendererScrubber);
					fragTransaction.hide(rendererScrubber);
					fragTransaction.commitAllowingStateLoss();
				}

				if(!standaloneApp) {
					if (IssuePDF.getInstance(this, issueId.longValue()).navigationEnabled()) {
						rendererActionBar = new RendererActionBar();
						FragmentTransaction fragTransaction  = getFragmentManager().beginTransaction();
						fragTransaction.add(R.id.rendererContainer, rendererActionBar);
						fragTransaction.hide(rendererActionBar);
						fragTransaction.commitAllowingStateLoss();
					}
				}
			}
			if(parentGuardEnabled){
				
				parentGuard = new ParentGuard (this, this);

	            addContentView(parentGuard.getView(), parentGuard.getView().getLayoutParams());
			}

			
			if (!IssuePDF.getInstance().scrollingEnabled() && viewPager != null) {
				viewPager.setPagingEnabled(false);
			}
			
			// Pinch zoom is turned off only when the issue disables it on a tablet; phones always
			// keep it.
			if (IssuePDF.getInstance().pinchZoomEnabled()) {
                pinchZoomEnabled = true;
            } else if (!IssuePDF.getInstance().pinchZoomEnabled() && !SupportUtilities.isTabletDevice(this)) {
                pinchZoomEnabled = true;
            } else if (!IssuePDF.getInstance().pinchZoomEnabled() && SupportUtilities.isTabletDevice(this)) {
                pinchZoomEnabled = false;
            }
			
			if (viewPager != null) {

				fragAdapter = new FragAdapter(getSupportFragmentManager());
				
				viewPager.setAdapter(fragAdapter);
				
				// The pager stays invisible for 100 ms while the orientation is synced and the
				// saved page selected, so page 0 is not shown first.
				viewPager.setVisibility(View.INVISIBLE);
				viewPager.postDelayed(new Runnable() {
					@Override
					public void run() {
						setCurrentOrientation();

						if (viewPager != null) {
							goToPage();
							viewPager.setVisibility(View.VISIBLE);
						}
					}
				}, 100);
			}
			
			if (IssuePDF.getInstance() != null) {
				// Registers this activity with IssuePDF once the pages are set up.
				IssuePDF.getInstance().setRenderer(this);
			}
		}
	}
	
	
	/**
	 * FragmentStatePagerAdapter keeps only the saved state of pages far from the current one,
	 * which keeps memory low for long issues. Each position gets a new PDFFragment from
	 * PDFFragment.init(pos, 0).
	 */
	public class FragAdapter extends FragmentStatePagerAdapter {
		   
		   public FragAdapter(FragmentManager fm) {
		         super(fm);
		   }
		   
		   @Override
		   public Fragment getItem(int pos) {
			   return PDFFragment.init(pos, 0);


		   }
		   
		   @Override
		   public int getCount() {
		       return RendererActivity.pageViewerScreenCount;
		   }

		}
	
	/**
	 * Clears the overlay each time, so only one custom interface is shown at once.
	 */
	public void loadCustomInterfaceWithId(String interfaceId) {
		overlayView.removeAllViews();
		
		CustomInterfaceView customInterfaceView = new CustomInterfaceView(this);
		customInterfaceView.setupViewWithId(interfaceId);
		
		overlayView.addView(customInterfaceView);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The bitmap string is kept only for an OK result that carries the BITMAP extra; otherwise
	    // the previous value stays.
	    if (resultCode == RESULT_OK && data != null && data.hasExtra("BITMAP")) {
	    	encodedBitmap = data.getStringExtra("BITMAP");
	    }

	}

    /**
     * After onDestroy this returns a new pager that is not attached to anything, so callers get no
     * null, but changes to it have no effect on screen.
     */
    public TogglableViewPager getViewPager() {
        if (null == viewPager) {
            return new TogglableViewPager(this);
        }
        return viewPager;
    }
	
}
