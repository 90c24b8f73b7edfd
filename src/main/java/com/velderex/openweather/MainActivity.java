/*
 * Runs the app's single screen. onCreate wires a DbAdapter, WeatherDatas, SearchLocation, MenuTab
 * and HotMenu together, then takes one of two paths. Without a data Uri it runs the first-launch
 * path: intro dialog, then the agree dialog or the location permission check, background table
 * loading and ad setup. With a data Uri it only opens the setup dialog. Location fixes arrive on
 * mSearchLocationResultHandler and are mapped to a region code through the Location table for
 * WeatherDatas, whose results return on mWeatherDatasResultHandler and are routed to tab pages by
 * result type. mCreatedDb is shared between the UI thread and the loader thread started by
 * initialize, and it gates both onPause and location lookups.
 */
package com.velderex.openweather;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.co.shallwead.sdk.api.ShallWeAd;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mNewsK.sdk.api.CapplicationAPI;
import com.mocoplex.adlib.AdlibConfig;
import com.mocoplex.adlib.AdlibManager;
import com.tnkfactory.ad.TnkAdListener;
import com.tnkfactory.ad.TnkSession;

import io.draveza.service.Draveza;

import java.io.IOException;
import java.io.InputStream;

import kr.solbedor.sdk.common.SolbedorAds;
import kr.solbedor.sdk.views.SolbedorHalfScreenAds;

public class MainActivity extends FragmentActivity {
	/**
	 * First "&"-separated segment of a launch Uri. For example, a Uri of "Dialog&2" passes the
	 * equals check, parses 2 as DIALOG_SETUP and opens the setup dialog with exitApp true.
	 */
	public static final String KEY_DIALOG = "Dialog";
	/**
	 * Intent extra set when initialize restarts the activity after a failed bookmark load. When
	 * true, onCreate skips the agree dialog.
	 */
	public static final String KEY_AGREE = "Agree";
	/**
	 * Request codes passed to requestPermissions and matched in onRequestPermissionsResult. A
	 * grant under the agree code continues with finishAgree, which also subscribes to topics; a
	 * grant under the init code only starts the location search and initialize.
	 */
	private static final int MSG_REQUEST_LOCATION_AGREE = 100;
	private static final int MSG_REQUEST_LOCATION_INIT = 200;
	/**
	 * Slot indexes into mDialog. LENGTH_DIALOG sizes that array, so it must stay one past the
	 * highest index.
	 */
	public static final int DIALOG_INTRO = 0;
	public static final int DIALOG_AGREE = 1;
	public static final int DIALOG_SETUP = 2;
	public static final int DIALOG_CAMERA = 3;
	private static final int LENGTH_DIALOG = 4;
	private static final int AWS_COLUMN = 12;
	private static final int AWS_COLUMN_LNG = 6;
	private static final int AWS_COLUMN_LAT = 5;
	private static final int AWS_COLUMN_NAME = 4;
	/**
	 * Fallback region code used when a location lookup fails or finds no row, and to fill the
	 * bookmark's current item when it has no area.
	 */
	public static final String BASE_CODE = "1111055000";
	/**
	 * Milliseconds within which a second back press counts as an exit.
	 */
	public static final int BACKEXIT_TIME = 2500;

	/**
	 * Volatile so that the write from initialize's worker thread is seen by the UI thread and by
	 * the threads that spin on it. onCreate sets it to true, so onPause does not block before
	 * initialize has run.
	 */
	private volatile boolean mCreatedDb;
	private DrawerLayout mDrawerLayout;
	private View mListLayout;
	/**
	 * A null slot means that kind of dialog is not showing. The show methods check the slot, and
	 * dismiss listeners or closeDlg reset it.
	 */
	private DialogFragment[] mDialog;
	/**
	 * Created on the UI thread, so runnables posted to it from worker threads run on the main
	 * thread.
	 */
	private Handler mActionHandler;
	private DbAdapter mDbAdapter;
	/**
	 * Stays null until the bookmark load in initialize succeeds. parsingWithSearchDb,
	 * selectNationalTab and the weather result handler use it and so rely on that load having
	 * finished.
	 */
	private BookmarkView mBookmarkView;
	private WeatherDatas mWeatherDatas;
	private SearchLocation mSearchLocation;
	private MenuTab mTab;
	private HotMenu mHotMenu;

	/**
	 * Object for Adlib lib.
	 */
	public static AdlibManager mAmanager;
	private static String ADLIB_API_KEY = "YOUR_ADLIB_API_KEY";
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);
		mListLayout = findViewById(R.id.ListLayout);
		mActionHandler = new Handler();
		mDialog = new DialogFragment[LENGTH_DIALOG];

		mDbAdapter = new DbAdapter(this);
		// Opened before the helpers below are given the adapter. onResume opens it again after
		// each onPause close.
		mDbAdapter.open();

		mWeatherDatas = new WeatherDatas(this, mDbAdapter, mWeatherDatasResultHandler);
		mSearchLocation = new SearchLocation(this, mSearchLocationResultHandler);

		mTab = new MenuTab(this, mWeatherDatas, mSearchLocation, mDbAdapter);
		mHotMenu = new HotMenu(this, mDbAdapter, mDrawerLayout, mListLayout, mTab);
		mCreatedDb = true;

		Uri uri = getIntent().getData();
		if (uri == null) {
			setSetup(false);
			setListener();
			mTab.select(MenuTab.LOCATION);
			showIntroDlg();

			// A stored bookmark row or the KEY_AGREE extra means agreement was already given, so
			// the code goes straight to the permission check. The location search starts before
			// the tables finish loading; its result handler waits on mCreatedDb. If permission is
			// missing, onRequestPermissionsResult later runs the same two calls.
			if ((mDbAdapter.checkTableRow("Bookmark")) || (getIntent().getBooleanExtra(KEY_AGREE, false))) {
				if (checkLocationPermission(MSG_REQUEST_LOCATION_INIT)) {
					mSearchLocation.start(WeatherDatas.RESULT_TYPE_MAIN, false);
					initialize();
				}
			} else {
				showAgreeDlg();
			}

			// Prepares the "on_exit" interstitial that showTnk displays on a confirmed back exit.
			TnkSession.prepareInterstitialAd(this, "on_exit");
			ShallWeAd.initialize(this);
			// Maps each platform name to the ad view class that AdlibManager should create for it.
			AdlibConfig.getInstance().bindPlatform("SHALLWEAD", "com.adlib.project.ads.SubAdlibAdViewShallWeAd");
			AdlibConfig.getInstance().bindPlatform("TNK", "com.adlib.project.ads.SubAdlibAdViewTNK");
			
			
			mAmanager = new AdlibManager(ADLIB_API_KEY);
			mAmanager.onCreate(this);
			mAmanager.setAdsContainer(R.id.ads);
			mAmanager.setAdsHandler(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					try {
						// A what of 1 reports a received banner and turns refresh on; a what of -1
						// reports a failure and turns refresh off. Other values are ignored.
						switch (msg.what) {
	
							/* banner */
						case 1:
							mAmanager.enableBannerRefresh(true);
							Log.d("ADLIBr", "[Banner] onReceiveAd " + (String) msg.obj);
	
							break;
						case -1:
							mAmanager.enableBannerRefresh(false);
							Log.d("ADLIBr", "[Banner] onFailedToReceiveAd " + (String) msg.obj);
	
							break;
						}
					} catch (Exception e) {
					}
				}
			});
			
			// Set up here so that showPopup can later show its half-screen ad.
			SolbedorAds.getInstance(getApplicationContext()).initilize();
			
		} else {
			// Launch-by-Uri branch. It skips listeners, settings, the tab selection and
			// initialize, so mBookmarkView stays null, and only a "Dialog&2" Uri does anything.
			String[] param = uri.toString().split("&");
			if (param[0].equals(KEY_DIALOG)) {
				int dialogId = Integer.parseInt(param[1]);
				switch (dialogId) {
				case DIALOG_SETUP:
					showSetupDlg(true);

					break;
				}
			}
		}
	}

	/**
	 * Time of the last exit toast. It starts at 0, so the first back press always shows the toast.
	 */
	private long mBackTime;

	@Override
	public void onBackPressed() {
		if (mDrawerLayout.isDrawerOpen(mListLayout)) {
			mDrawerLayout.closeDrawer(mListLayout);
		} else {
			// The || chain short-circuits, so it stops at the first of LOCATION, NATIONAL or
			// TRAVEL that had a sub fragment to close.
			if ((mTab.closeSubFragment(MenuTab.LOCATION)) || (mTab.closeSubFragment(MenuTab.NATIONAL)) || (mTab.closeSubFragment(MenuTab.TRAVEL))) {

			} else {
				// For example, with a toast at 10000 ms, a press at 12000 ms is below 12500 and
				// shows the exit ad. A press at 13000 ms shows the toast again and resets the
				// timer.
				if (System.currentTimeMillis() < mBackTime + BACKEXIT_TIME) {
					showTnk();
				} else {
					showBackExitMsg();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// activityStart and activityStop are called in matching pairs from onStart and onStop.
		Draveza.activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Draveza.activityStop(this);
	}

	@Override
	protected void onResume() {
		if(mAmanager!=null)mAmanager.onResume(this);
		
		super.onResume();
		
		mDbAdapter.open();

		try {
			// Any exception from this call is dropped, so resume always goes on.
			CapplicationAPI.checkCleanAppInfo(this);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onPause() {
		if(mAmanager!=null)mAmanager.onPause(this);
		
		super.onPause();

		// wait until the location and AWS tables have been created
		while (!mCreatedDb) {
		}
		// Paired with the open in onResume, so the adapter is open only between resume and pause.
		mDbAdapter.close();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSearchLocation.recycle();
		
		if(mAmanager!=null)mAmanager.onDestroy(this);
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty result array, which Android gives when the request is interrupted, or a denial
		// ends the activity, because every path after this needs location.
		if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			if (requestCode == MSG_REQUEST_LOCATION_AGREE) {
				finishAgree();
			} else if (requestCode == MSG_REQUEST_LOCATION_INIT) {
				mSearchLocation.start(WeatherDatas.RESULT_TYPE_MAIN, false);
				initialize();
			}
		} else {
			finish();
		}
	}

	//
	// Permission
	//

	public boolean checkLocationPermission(int request) {
		// Returns true only if both fine and coarse location are already granted. A false return
		// means a request went out, and its answer arrives later in onRequestPermissionsResult
		// under the same code.
		boolean result = true;
		if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, request);
			result = false;
		}
		return result;
	}

	private void setListener() {
		View view = findViewById(R.id.ListButton);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDrawerLayout.openDrawer(mListLayout);
			}
		});

		view = findViewById(R.id.RefreshButton);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTab.refresh();
			}
		});

		view = findViewById(R.id.CameraButton);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchLocation searchLocation = mSearchLocation;
				// Looks up the Location row for the last fix and builds an "Area SubArea Town"
				// string. If there is no row, no dialog opens.
				Cursor cursor = mDbAdapter.fetchLocation(searchLocation.getLastLongitude(), searchLocation.getLastLatitude());
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						String address = cursor.getString(cursor.getColumnIndexOrThrow("_Area")) + " " + cursor.getString(cursor.getColumnIndexOrThrow("_SubArea")) + " " + cursor.getString(cursor.getColumnIndexOrThrow("_Town"));
						showCameraDlg(address);
					}
					cursor.close();
				}
			}
		});

		view = findViewById(R.id.SettingButton);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSetupDlg(false);
			}
		});

		ViewPager viewpager = (ViewPager) findViewById(R.id.TabViewPager);
		viewpager.setAdapter(new TabFragmentPagerAdapter(getSupportFragmentManager(), mTab));
		// Keeps the tab buttons in step with swipes and tells the fragments which page is now
		// selected.
		viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				mTab.selectButton(position);
				mTab.sendSelectToFragments(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		mHotMenu.getSearchWindow().setOnSelectListener(new SearchWindow.OnSelectListener() {
			@Override
			public void onSelect(String code) {
				// Uses RESULT_TYPE_MAIN_SEARCH so the result handler builds the title from the
				// Location table rather than from the bookmark's current area.
				mWeatherDatas.startParsingMain(code, WeatherDatas.RESULT_TYPE_MAIN_SEARCH, true);
				mDrawerLayout.closeDrawer(mListLayout);
				if (mTab.getCurrentPosition() != MenuTab.LOCATION) {
					mTab.select(MenuTab.LOCATION);
				}
			}
		});
	}

	//
	// Msg Lister
	//

	private void showBackExitMsg() {
		Toast.makeText(this, R.string.exit_message, Toast.LENGTH_SHORT).show();
		mBackTime = System.currentTimeMillis();
	}

	//
	// DB
	//

	private void initialize() {
		// This runs off the main thread. On a failed bookmark load it posts a restart of this
		// activity with KEY_AGREE set, so the new instance skips the agree dialog and goes
		// straight to the permission check.
		// The flag is false from here until the location and AWS tables are filled (or the
		// bookmark load fails). onPause waits on it before closing the adapter, and location
		// results wait on it before querying.
		mCreatedDb = false;
		// Bookmarks load first because a failed load restarts the activity before any table is
		// built. The Location and Aws tables are filled only after a successful load, and only
		// then is the flag raised.
		new Thread(new Runnable() {
			@Override
			public void run() {
				BookmarkView bookmarkView = (BookmarkView) findViewById(R.id.BookmarkView);
				bookmarkView.setTools(mDbAdapter, mWeatherDatas, mSearchLocation);
				bookmarkView.setAddListener(new BookmarkAddDismissListener());

				// Bookmark을 부른다
				if (bookmarkView.loadDb()) {
					mBookmarkView = bookmarkView;
					mHotMenu.setBookmarkView(bookmarkView);
					mHotMenu.loadBookmark();

					createLocationDb();
					createAwsDb();
					mCreatedDb = true;
				} else {
					// Raised before the restart because finish leads to onPause, which would
					// otherwise spin forever on a false flag.
					mCreatedDb = true;
					mActionHandler.post(new Runnable() {
						@Override
						public void run() {
							finish();
							Intent intent = new Intent(MainActivity.this, MainActivity.class);
							intent.putExtra(MainActivity.KEY_AGREE, true);
							startActivity(intent);
						}
					});
				}
			}
		}).start();
	}

	//
	// Dialog
	//

	private void showIntroDlg() {
		// Shown without a slot check. The first successful main result closes it through
		// closeDlg(DIALOG_INTRO).
		IntroDialogFragment dialog = new IntroDialogFragment();
		dialog.show(getSupportFragmentManager(), "intro");
		mDialog[DIALOG_INTRO] = dialog;
	}

	/* Location List */
	private void createLocationDb() {
		DbAdapter dbAdapter = mDbAdapter;
		// The table is filled only when checkTableRow reports no rows, so later launches skip the
		// asset parse.
		if (!dbAdapter.checkTableRow("Location")) {
			String buffer = readTxt(this, "datas/location.txt");
			if (buffer != null) {
				String[] buf = buffer.split("kor\\n");
				int length = buf.length;

				SQLiteDatabase db = dbAdapter.getDb();
				// All inserts share one transaction, and marking it successful before
				// endTransaction commits them together.
				db.beginTransaction();

				for (int i = 0; i < length; i++) {
					String[] buf2 = buf[i].split("\\n");

					dbAdapter.createLocation(buf2[0].trim(), buf2[1].trim(), buf2[2].trim(), buf2[3].trim(), Double.parseDouble(buf2[6]), Double.parseDouble(buf2[7]));
				}

				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}
	}

	/* AWS List */
	private void createAwsDb() {
		DbAdapter dbAdapter = mDbAdapter;
		if (!dbAdapter.checkTableRow("Aws")) {
			String buffer = readTxt(this, "datas/aws.txt");
			if (buffer != null) {
				String[] buf = buffer.split("\n");
				int length = buf.length;

				SQLiteDatabase db = dbAdapter.getDb();
				db.beginTransaction();

				// For example, 36 lines give passes at i = 12 and i = 24. At i = 36 the loop
				// stops.
				for (int i = AWS_COLUMN; i < length; i += AWS_COLUMN) {
					dbAdapter.createAws(buf[i + AWS_COLUMN_NAME], Double.parseDouble(buf[i + AWS_COLUMN_LNG]), Double.parseDouble(buf[i + AWS_COLUMN_LAT]));
				}

				db.setTransactionSuccessful();
				db.endTransaction();
			}
		}
	}

	/**
	 * Sizes the buffer from available() and reads once. The bytes are decoded with the platform
	 * default charset. An IOException yields null, and the callers then skip the table fill.
	 */
	private String readTxt(Context context, String filePath) {
		String buffer = null;
		try {
			InputStream istream = context.getAssets().open(filePath);

			byte[] b = new byte[istream.available()];
			istream.read(b);
			istream.close();

			buffer = new String(b);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return buffer;
	}

	/**
	 * 설정을 적용한다.
	 */
	private void setSetup(boolean refresh) {
		// Set when the temperature unit or icon type changes, since those setters return true on a
		// change. Every tab is then refreshed once, after the loop, rather than once per key.
		boolean refreshdatas = false;
		int[] setups = { SetupDialogFragment.KEY_UNIT_TEMP, SetupDialogFragment.KEY_TYPE_UI, SetupDialogFragment.KEY_TYPE_ICON, SetupDialogFragment.KEY_ALARM_NEWS, SetupDialogFragment.KEY_ALARM_WEATHER };
		int length = setups.length;
		for (int i = 0; i < length; i++) {
			// A key with no stored row is skipped, so the current value in WeatherDatas or MenuTab
			// stays.
			Cursor cursor = mDbAdapter.fetchSetup(setups[i]);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					int setup = cursor.getInt(cursor.getColumnIndexOrThrow("_ValueInt"));
					switch (setups[i]) {
					case SetupDialogFragment.KEY_UNIT_TEMP:
						// true = 화씨온도, false = 섭씨온도
						if (mWeatherDatas.setFahr(setup == 1))
							refreshdatas = true;
						break;
					case SetupDialogFragment.KEY_TYPE_UI:
						// A layout-type change always redraws the title bar but refetches the tabs
						// only when refresh is true. At startup refresh is false, and topic
						// subscriptions are left untouched.
						if (mTab.setLocationType(setup)) {
							mTab.refreshTitleBar();
							if (refresh) {
								mTab.refresh();
							}
						}
						break;
					case SetupDialogFragment.KEY_TYPE_ICON:
						if (mWeatherDatas.setIconType(setup))
							refreshdatas = true;
						break;
					case SetupDialogFragment.KEY_ALARM_NEWS:
						// true = 기상속보 받음, false = 기상속보 안받음
						if (refresh) {
							// A stored 1 subscribes to the topic; any other value unsubscribes.
							if (setup == 1) {
								FirebaseMessaging.getInstance().subscribeToTopic("openweather_news");
							} else {
								FirebaseMessaging.getInstance().unsubscribeFromTopic("openweather_news");
							}
						}
						break;
					case SetupDialogFragment.KEY_ALARM_WEATHER:
						// true = 국가기본통보 받음, false = 국가기본통보 안받음
						if (refresh) {
							if (setup == 1) {
								FirebaseMessaging.getInstance().subscribeToTopic("openweather_weather");
							} else {
								FirebaseMessaging.getInstance().unsubscribeFromTopic("openweather_weather");
							}
						}
						break;
					}
				}
				cursor.close();
			}
		}

		// refreshdatas
		if (refresh) {
			if (refreshdatas) {
				// Refreshes every tab index below MenuTab.LENGTH_TYPE with RESULT_TYPE_ALL.
				for (int i = 0; i < MenuTab.LENGTH_TYPE; i++) {
					mTab.refreshDatas(i, WeatherDatas.RESULT_TYPE_ALL);
				}
			}
		}
	}

	//
	// Public Method for SubFragment
	//

	public MenuTab getMenuTab() {
		return mTab;
	}

	public WeatherDatas getWeatherDatas() {
		return mWeatherDatas;
	}

	/**
	 * Switches to the NATIONAL tab, then opens its detail view on the current bookmark code or
	 * retargets the detail view already open. If the fragment does not exist yet, nothing more
	 * happens.
	 */
	public void selectNationalTab(int index) {
		if (mTab.getCurrentPosition() != MenuTab.NATIONAL) {
			mTab.select(MenuTab.NATIONAL);
		}
		NationalFragment fragment = (NationalFragment) mTab.getAdapter().getFragment(MenuTab.NATIONAL);
		if (fragment != null) {
			NationalDetailFragment detail = (NationalDetailFragment) fragment.getSubFragment(NationalFragment.FRAGMENT_DETAIL);
			if (detail == null) {
				fragment.showDetailFragment(mBookmarkView.getCurrentCode(), index);
			} else {
				detail.selectTab(index);
			}
		}
	}

	//
	// SearchLocation
	//

	private void parsingWithSearchDb(double longitude, double latitude, int type, boolean loading) {
		// Starts at BASE_CODE and is replaced only when a Location row matches the coordinates.
		// That match also updates the bookmark's current item. A missing row or null cursor shows
		// a toast, but a parse still starts, with the fallback code.
		String code = BASE_CODE;
		Cursor cursor = mDbAdapter.fetchLocation(longitude, latitude);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				code = cursor.getString(cursor.getColumnIndexOrThrow("_Code"));
				mBookmarkView.changeNowItem(cursor.getString(cursor.getColumnIndexOrThrow("_Area")), cursor.getString(cursor.getColumnIndexOrThrow("_SubArea")), cursor.getString(cursor.getColumnIndexOrThrow("_Town")), code);
			} else {
				Toast.makeText(MainActivity.this, R.string.location_error_message, Toast.LENGTH_SHORT).show();
			}
			cursor.close();
		} else {
			Toast.makeText(MainActivity.this, R.string.location_error_message, Toast.LENGTH_SHORT).show();
		}
		mWeatherDatas.startParsingMain(code, type, loading);
	}

	/**
	 * Looks up a row by code and makes it the bookmark's current item. The weather handler uses it
	 * when the bookmark has no area yet.
	 */
	private void setBookmarkForNowLocation(String code) {
		Cursor cursor = mDbAdapter.fetchLocation(code);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				String bCode = cursor.getString(cursor.getColumnIndexOrThrow("_Code"));
				mBookmarkView.changeNowItem(cursor.getString(cursor.getColumnIndexOrThrow("_Area")), cursor.getString(cursor.getColumnIndexOrThrow("_SubArea")), cursor.getString(cursor.getColumnIndexOrThrow("_Town")), bCode);
			}
			cursor.close();
		}
	}

	//
	// DialogFragment & Listener
	//

	public void showAgreeDlg() {
		// The slot check keeps repeated calls from stacking agree dialogs.
		if (mDialog[DIALOG_AGREE] == null) {
			AgreeDialogFragment dialog = new AgreeDialogFragment();
			dialog.setResultListener(new AgreeDismissListener());
			dialog.show(getSupportFragmentManager(), "Agree");
			mDialog[DIALOG_AGREE] = dialog;
		}
	}

	public void showSetupDlg(boolean exitApp) {
		if (mDialog[DIALOG_SETUP] == null) {
			Bundle args = new Bundle();
			// Stored under "Exit", the same key that SetupDismissListener checks to decide between
			// finishing and reapplying settings.
			args.putBoolean("Exit", exitApp);
			SetupDialogFragment dialog = new SetupDialogFragment();
			dialog.setResultListener(new SetupDismissListener());
			dialog.setDbAdapter(mDbAdapter);
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "Setup");
			mDialog[DIALOG_SETUP] = dialog;
		}
	}

	public void showCameraDlg(String location) {
		if (mDialog[DIALOG_CAMERA] == null) {
			Bundle args = new Bundle();
			args.putString("Location", location);
			CameraDialogFragment dialog = new CameraDialogFragment();
			dialog.setResultListener(new CameraDismissListener());
			dialog.setWeatherDatas(mWeatherDatas);
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "Camera");
			mDialog[DIALOG_CAMERA] = dialog;
		}
	}

	/**
	 * Dismisses the dialog and clears its slot so the matching show method can open it again.
	 */
	private void closeDlg(int type) {
		if (mDialog[type] != null) {
			mDialog[type].dismiss();
			mDialog[type] = null;
		}
	}

	public class AgreeDismissListener implements DialogInterface.OnDismissListener {
		/**
		 * Stays false unless setResult(true) is called before dismissal, so any other dismissal of
		 * the agree dialog ends the activity.
		 */
		private boolean mResult;

		public void setResult(boolean result) {
			mResult = result;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			if (mResult) {
				if (checkLocationPermission(MSG_REQUEST_LOCATION_AGREE)) {
					finishAgree();
				}
			} else {
				finish();
			}
		}
	}

	/**
	 * Reached from the agree dialog or from an agree-code permission grant. Storing both alarm
	 * setups as 1 lets later setSetup calls see the subscriptions as on.
	 */
	private void finishAgree() {
		mSearchLocation.start(WeatherDatas.RESULT_TYPE_MAIN, false);
		initialize();
		// Subscribe
		FirebaseMessaging.getInstance().subscribeToTopic("openweather_news");
		FirebaseMessaging.getInstance().subscribeToTopic("openweather_weather");
		mDbAdapter.createSetup(SetupDialogFragment.KEY_ALARM_NEWS, 1);
		mDbAdapter.createSetup(SetupDialogFragment.KEY_ALARM_WEATHER, 1);
	}

	public class SetupDismissListener extends DialogDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// With the exit flag, broadcasts the SETTING action and finishes; otherwise it
			// reapplies settings with a refresh. The slot is cleared either way.
			if (getValueForBool("Exit", false)) {
				sendBroadcast(new Intent("com.velderex.openweather.action.SETTING"));
				finish();
			} else {
				setSetup(true);
				mHotMenu.getSearchWindow().hideSoftKeypad();
			}
			mDialog[DIALOG_SETUP] = null;
		}
	}

	public class CameraDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Clears the slot so the next camera button press can open a new dialog.
			mDialog[DIALOG_CAMERA] = null;
		}
	}

	public class BookmarkAddDismissListener extends SearchLocationDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			// Only when checkChange reports a change does it reload bookmarks from the database
			// and rebuild the hot menu list.
			if (checkChange()) {
				BookmarkView bookmark = mBookmarkView;
				bookmark.clear();
				bookmark.loadDb();
				mHotMenu.fillList();
				mHotMenu.loadBookmark();
			}
		}
	}

	//
	// Result Listener
	//

	private Handler mWeatherDatasResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int state = bundle.getInt("State");
			switch (state) {
			case WeatherDatas.STATE_SUCCESS:
				// 요청한 데이터를 업데이트 한다
				int type = bundle.getInt("Type");
				switch (type) {
				case WeatherDatas.RESULT_TYPE_MAIN:
					// A null current weather leaves the title unchanged, but the pages are still
					// refreshed. If the bookmark has no area, it is filled from BASE_CODE and read
					// again before the title "area0 area1 town" is built.
					String title = mWeatherDatas.getData(WeatherDatas.MAP_TYPE_MAIN, "Now", "wea");
					if (title != null) {
						String town = mWeatherDatas.getData(WeatherDatas.MAP_TYPE_MAIN, "Info", "Area");
						String[] area = mBookmarkView.getCurrentArea();
						if (area == null) {
							setBookmarkForNowLocation(BASE_CODE);
							area = mBookmarkView.getCurrentArea();
						}
						mTab.setLocationTitleBar(area[0] + " " + area[1] + " " + town, title);
					}
					mTab.refreshDatas(MenuTab.LOCATION, type);
					mTab.refreshDatas(MenuTab.TIME, type);
					mTab.refreshDatas(MenuTab.WEEK, type);
					// The first successful main result ends the intro dialog.
					closeDlg(DIALOG_INTRO);
					break;
				case WeatherDatas.RESULT_TYPE_NEWS:
				case WeatherDatas.RESULT_TYPE_TUKBO:
					mTab.refreshDatas(MenuTab.LOCATION, type);
					mTab.refreshDatas(MenuTab.NATIONAL, type);
					break;
				case WeatherDatas.RESULT_TYPE_MAP:
				case WeatherDatas.RESULT_TYPE_DETAIL:
				case WeatherDatas.RESULT_TYPE_TUKBO_IMAGE:
				case WeatherDatas.RESULT_TYPE_TYPHOON:
				case WeatherDatas.RESULT_TYPE_TYPHOON_IMAGE:
				case WeatherDatas.RESULT_TYPE_SATELLITE:
				case WeatherDatas.RESULT_TYPE_RADAR:
				case WeatherDatas.RESULT_TYPE_NEWSLIST:
					mTab.refreshDatas(MenuTab.NATIONAL, type);
					break;
				case WeatherDatas.RESULT_TYPE_TRAVEL_START:
				case WeatherDatas.RESULT_TYPE_TRAVEL_END:
					mTab.refreshDatas(MenuTab.TRAVEL, type);
					break;
				case WeatherDatas.RESULT_TYPE_SEA_MAIN:
				case WeatherDatas.RESULT_TYPE_SEA:
					mTab.refreshDatas(MenuTab.LOCATION, type);
					break;
				case WeatherDatas.RESULT_TYPE_MAIN_SEARCH:
					String weather = mWeatherDatas.getData(WeatherDatas.MAP_TYPE_MAIN, "Now", "wea");
					if (weather != null) {
						String town = mWeatherDatas.getData(WeatherDatas.MAP_TYPE_MAIN, "Info", "Area");
						// Takes the area names from the Location row of the searched code rather
						// than from the bookmark.
						Cursor cursor = mDbAdapter.fetchLocation(mWeatherDatas.getCurrentMainCode());
						if (cursor != null) {
							if (cursor.getCount() > 0) {
								mTab.setLocationTitleBar(cursor.getString(cursor.getColumnIndexOrThrow("_Area")) + " " + cursor.getString(cursor.getColumnIndexOrThrow("_SubArea")) + " " + town, weather);
							}
							cursor.close();
						}
					}
					// The pages redraw main data on type 0 only, and type 14 is main data too.
					mTab.refreshDatas(MenuTab.LOCATION, WeatherDatas.RESULT_TYPE_MAIN);
					mTab.refreshDatas(MenuTab.TIME, WeatherDatas.RESULT_TYPE_MAIN);
					mTab.refreshDatas(MenuTab.WEEK, WeatherDatas.RESULT_TYPE_MAIN);
					break;
				}
				break;
			case WeatherDatas.STATE_FAIL:
				Toast.makeText(MainActivity.this, R.string.network_fail_message, Toast.LENGTH_SHORT).show();
				// 날씨 정보가 없는경우는 종료
				if (!mWeatherDatas.checkData(WeatherDatas.MAP_TYPE_MAIN)) {
					finish();
				}
				break;
			case WeatherDatas.STATE_ERROR:
				Toast.makeText(MainActivity.this, R.string.network_error_message, Toast.LENGTH_SHORT).show();
				if (!mWeatherDatas.checkData(WeatherDatas.MAP_TYPE_MAIN)) {
					finish();
				}
				break;
			}
		}
	};

	private Handler mSearchLocationResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// A successful fix is used only when mDbAdapter.check() passes. A failed fix shows a
			// toast and parses BASE_CODE with the requested type and loading flag.
			int resulttype = bundle.getInt("ResultType");
			boolean loading = bundle.getBoolean("Loading");
			if (bundle.getBoolean("Success")) {
				if (mDbAdapter.check()) {
					if (mCreatedDb) {
						parsingWithSearchDb(bundle.getDouble("Longitude"), bundle.getDouble("Latitude"), resulttype, loading);
					} else {
						// While the tables are still loading, a thread waits on the flag and then
						// posts the lookup to the UI thread. The posted run reads the last fix
						// from mSearchLocation, not from this bundle.
						new Thread(new Runnable() {
							@Override
							public void run() {
								while (!mCreatedDb) {
								}
								mActionHandler.post(new Runnable() {
									@Override
									public void run() {
										SearchLocation searchLocation = mSearchLocation;
										parsingWithSearchDb(searchLocation.getLastLongitude(), searchLocation.getLastLatitude(), searchLocation.getResultType(), searchLocation.getLoading());
									}
								});
							}
						}).start();
					}
				}
			} else {
				Toast.makeText(MainActivity.this, R.string.location_error_message, Toast.LENGTH_SHORT).show();
				mWeatherDatas.startParsingMain(MainActivity.BASE_CODE, resulttype, loading);
			}
		}
	};

    /**
     * Shows the prepared "on_exit" interstitial. It finishes the activity only when onClose
     * reports type 2. A load failure falls back to exitDialogAdOpen.
     */
    private void showTnk() {

        TnkSession.showInterstitialAd(this, "on_exit", new TnkAdListener() {

            @Override
            public void onClose(int type) {

                if (type==2) {

                    finish();
                }
            }

            @Override
            public void onShow(){
				
			}			

            @Override
            public void onLoad() {

            }

            @Override
            public void onFailure(int errCode) {

                exitDialogAdOpen(null);
            }

            // 광고를 보여주지 못하였을 때 작업
        });

    }


    /**
     * Opens the ShallWeAd exit dialog. A dismissal with button 2 finishes the activity, and the
     * result reasons are handled below.
     */
    public void exitDialogAdOpen(View view){
        ShallWeAd.showExitDialog(this, new ShallWeAd.ShallWeAdListener() {
            @Override
            public void onResultInterstitial(boolean result, int reason) {
			}
            @Override
            public void onResultExitDialog(boolean result, int reason) {
                // Reason 1 falls through to the Solbedor popup. Reasons 2, 3 and 98 close the
                // activity, and any other reason leaves it open.
                switch (reason) {
                    case 1:
                        showPopup();
                        break;
                    case 2:
                        finish();
                        break;
                    case 3:
                        finish();
                        break;
                    case 98:
                        finish();
                        break;
                    default:
                        break;
                }
            }
            @Override
            public void onInterstitialClose(int reason) {
            }
        },new ShallWeAd.ShallWeAdDialogListener(){

            @Override
            public void onDismissSelectedButton(int button) {
                if(button==2){
                    finish();
                } else {

                }
            }
        },new DialogInterface.OnDismissListener()
        {

            @Override
            public void onDismiss(DialogInterface dialog)
            {
            }

        });
    }

    /**
     * Shows a half-screen ad, and closing it finishes the activity. If it fails to load,
     * AdlibManager shows its own confirm dialog instead.
     */
    public void showPopup(){

		SolbedorAds.SolbedorAdsListener listener = new SolbedorAds.SolbedorAdsListener() {
			@Override
			public void onLoadComplete() {
				Log.e("Solbedor", "onLoadComplete");
			}

			@Override
			public void onLoadFailed(Error error) {
				Log.e("Solbedor", "onLoadFailed: "+error.getMessage());
				mAmanager.showAdDialog("취소", "확인", "App 을 정말로 종료하시겠습니까?");
			}

			@Override
			public void onDismiss() {
				Log.e("Solbedor", "popup dismiss");
				finish();
			}
		};

		SolbedorHalfScreenAds ads = new SolbedorHalfScreenAds(this, listener);
		ads.show();
    }
}
