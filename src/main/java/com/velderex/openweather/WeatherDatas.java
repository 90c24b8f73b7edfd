package com.velderex.openweather;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Must be constructed on a thread with a Looper, because both Handler fields use the no-argument
 * Handler constructor during field initialization; replies are then handled on that thread.
 */
public class WeatherDatas {
	/**
	 * Milliseconds, compared against System.currentTimeMillis() stamps in Data.checkRefresh.
	 */
	public static final long REFRESH_TIME = 300000l;// 5분
	
	/**
	 * getImageType adds 1 to the icon type when the given hour is at or past this value.
	 */
	public static final int NIGHT_HOUR = 18;
	
	/**
	 * Sent as KEY_STATE: SUCCESS when a non-empty reply was handled, FAIL when the reply body was
	 * empty, ERROR when Network reported result false.
	 */
	public static final int STATE_SUCCESS = 0;
	public static final int STATE_FAIL = 1;
	public static final int STATE_ERROR = 2;
	
	/**
	 * Default domain that every start method passes to Network.setServerUri, except the
	 * five-argument startParsing, which takes its own domain.
	 */
	public static final String SERVER_DOMAIN_VELDEREX = "http://data.forecast.example/";
	public static final String SERVER_DOMAIN_OLD_VELDEREX = "http://203.0.113.10/";
	public static final String SERVER_FOLDER = "w_Data/";
	public static final String SERVER_FOLDER_OLD = "pages/";

	/**
	 * Prefix for per-area files: the name is prefix + area code + SERVER_XML, so code "1100"
	 * requests "Main_1100.xml".
	 */
	public static final String SERVER_FILE_MAIN = "Main_";
	public static final String SERVER_FILE_NEWS = "News.dat";
	public static final String SERVER_FILE_TUKBO = "Tukbo_content.xml";
	public static final String SERVER_FILE_TUKBO_IMAGE = "Tukbo_image.png";
	public static final String SERVER_FILE_TYPHOON = "Typhoon.xml";
	public static final String SERVER_FILE_TYPHOON_IMAGE = "Typhoon.png";
	public static final String SERVER_FILE_MAP = "Map_all.xml";
	/**
	 * Sea files are "Sea_" + mSeaCodeTable[index] + ".xml"; satellite and radar frames are prefix
	 * + frame number + ".png", numbered 1 to 5.
	 */
	public static final String SERVER_FILE_SEA = "Sea_";
	public static final String SERVER_FILE_SATELLITE = "Radar_";
	public static final String SERVER_FILE_RADAR = "Radar2_";
	public static final String SERVER_XML = ".xml";
	public static final String SERVER_PNG = ".png";
	public static final String SERVER_FILE_NEWSLIST = "newsList.php";
	
	/**
	 * Indexes into mSeaCodeTable, the sea_item_code resource array; the SEA_MAIN chain adds 2 per
	 * step, so starting at 0 it requests 0, 2, 4 and so on until the index reaches the table
	 * length.
	 */
	public static final int SEA_TYPE_WEST_CENTER_FRONT = 0;
	public static final int SEA_TYPE_WEST_CENTER_OFF = 1;
	public static final int SEA_TYPE_WEST_BOTTOM_FRONT = 2;
	public static final int SEA_TYPE_WEST_BOTTOM_OFF = 3;
	public static final int SEA_TYPE_EAST_CENTER_FRONT = 4;
	public static final int SEA_TYPE_EAST_CENTER_OFF = 5;
	public static final int SEA_TYPE_EAST_BOTTOM_FRONT = 6;
	public static final int SEA_TYPE_EAST_BOTTOM_OFF = 7;
	public static final int SEA_TYPE_SOUTH_LEFT_FRONT = 8;
	public static final int SEA_TYPE_SOUTH_LEFT_OFF = 9;
	public static final int SEA_TYPE_SOUTH_RIGHT_FRONT = 10;
	public static final int SEA_TYPE_SOUTH_RIGHT_OFF = 11;
	public static final int SEA_TYPE_JEJU_FRONT = 12;
	public static final int SEA_TYPE_JEJU_OFF = 13;
	
	/**
	 * First part of a text request's tag and second part of a download tag; handlers report it
	 * back as KEY_TYPE so the caller knows which data changed.
	 */
	public static final int RESULT_TYPE_MAIN = 0;
	public static final int RESULT_TYPE_NEWS = 1;
	public static final int RESULT_TYPE_TUKBO = 2;
	public static final int RESULT_TYPE_MAP = 3;
	public static final int RESULT_TYPE_DETAIL = 4;
	public static final int RESULT_TYPE_TUKBO_IMAGE = 5;
	public static final int RESULT_TYPE_TYPHOON = 6;
	public static final int RESULT_TYPE_TYPHOON_IMAGE = 7;
	public static final int RESULT_TYPE_SATELLITE = 8;
	public static final int RESULT_TYPE_RADAR = 9;
	public static final int RESULT_TYPE_TRAVEL_START = 10;
	public static final int RESULT_TYPE_TRAVEL_END = 11;
	public static final int RESULT_TYPE_SEA_MAIN = 12;
	public static final int RESULT_TYPE_SEA = 13;
	public static final int RESULT_TYPE_MAIN_SEARCH = 14;
	public static final int RESULT_TYPE_WIDGET = 15;
	public static final int RESULT_TYPE_NEWSLIST = 16;
	public static final int RESULT_TYPE_ALL = -1;
	
	/**
	 * Indexes into mMapDataTable; LENGTH_MAP must stay one more than the largest MAP_TYPE value (7
	 * + 1 = 8).
	 */
	public static final int MAP_TYPE_MAIN = 0;
	public static final int MAP_TYPE_NEWS = 1;
	public static final int MAP_TYPE_MAP = 2;
	public static final int MAP_TYPE_DETAIL = 3;
	public static final int MAP_TYPE_TRAVEL_START = 4;
	public static final int MAP_TYPE_TRAVEL_END = 5;
	public static final int MAP_TYPE_SEA = 6;
	public static final int MAP_TYPE_NEWSLIST = 7;
	private static final int LENGTH_MAP = 8;

	/**
	 * Indexes into mTime of the NEWS slot only, which createMapDataTable sizes to three stamps.
	 */
	public static final int TIME_TYPE_NEWS_NEWS = 0;
	public static final int TIME_TYPE_NEWS_TUKBO = 1;
	public static final int TIME_TYPE_NEWS_TYPHOON = 2;
	
	/**
	 * Matches the four Data entries that createImageDataTable builds in IMAGEDATA_TYPE order.
	 */
	private static final int LENGTH_IMAGEDATA = 4;
	
	/**
	 * Indexes into mImageDataTable; the first two slots hold one image each, the last two hold
	 * five frames each.
	 */
	public static final int IMAGEDATA_TYPE_TUKBO = 0;
	public static final int IMAGEDATA_TYPE_TYPHOON = 1;
	public static final int IMAGEDATA_TYPE_SATELLITE = 2;
	public static final int IMAGEDATA_TYPE_RADAR = 3;
	
	/**
	 * Values for mIconType; getImageType remaps low icon types for ICON_B to ICON_D and leaves
	 * them unchanged for ICON_A, and getTemp uses A/B as ImageIds indexes.
	 */
	public static final int ICON_A = 0;
	public static final int ICON_B = 1;
	public static final int ICON_C = 2;
	public static final int ICON_D = 3;
	
	public static final int TEMP_NULL = 100000;
	
	public static final String KEY_CONTENTS ="contents";
	public static final String KEY_MESSAGE ="gc";
	
	/**
	 * These strings double as element names searched for as <name>...</name> in server text and as
	 * keys of the parsed maps.
	 */
	public static final String KEY_INFO = "Info";
	public static final String KEY_AREA = "Area";
	public static final String KEY_CODE = "A_code";
	public static final String KEY_TIME = "Time";
	
	public static final String KEY_NOW = "Now";
	public static final String KEY_WEATHER_CODE = "code";
	public static final String KEY_WEATHER_CODE2 = "code2";
	public static final String KEY_WEATHER_TEXT = "wea";
	public static final String KEY_WIND = "n_s";
	public static final String KEY_WIND_DIRECT = "n_d";
	public static final String KEY_TEMP = "n_t";
	public static final String KEY_RAIN = "n_rain";
	public static final String KEY_SUN_RISING = "s_s";
	public static final String KEY_SUN_SET = "s_r";
	public static final String KEY_HUMIDITY = "n_h";
	public static final String KEY_HOURZONE = "date2";
	
	public static final String KEY_WEEK = "Week";
	public static final String KEY_DATE = "date";
	public static final String KEY_LIFE = "Life";
	public static final String KEY_LIFE_TITLE = "j_n";
	public static final String KEY_LIFE_NUM = "j_j";
	public static final String KEY_LIFE_REFER = "j_t";
	public static final String KEY_TEMP_HIGH = "t_high";
	public static final String KEY_TEMP_LOW = "t_low";
	
	public static final String KEY_DAILY = "Daily";
	public static final String KEY_WEATHER_CODE_AM = "code_A";
	public static final String KEY_WEATHER_CODE_PM = "code_P";
	public static final String KEY_WEATHER_TEXT_AM = "wea_A";
	public static final String KEY_WEATHER_TEXT_PM = "wea_P";
	/**
	 * KEY_RAIN_CHANCE_AM and KEY_RAIN_CHANCE hold the same string, so both names read the same map
	 * entry.
	 */
	public static final String KEY_RAIN_CHANCE_AM = "p_rain";
	public static final String KEY_RAIN_CHANCE_PM = "p_rain2";
	
	public static final String KEY_STATE = "State";
	public static final String KEY_TYPE = "Type";
	
	public static final String KEY_TEMP2 = "t";
	public static final String KEY_WEEKGC = "Week_GC";
	public static final String KEY_TEMP3 = "ta";
	public static final String KEY_RAIN_CHANCE = "p_rain";
	public static final String KEY_WAVE_SPEED = "ws";
	public static final String KEY_WAVE_DIRECT = "wd";
	public static final String KEY_WAVE_HEIGHT = "wh";
	public static final String KEY_WAVE_HEIGHT2 = "wh2";
	
	public static final String KEY_FINEDUST = "n_pm";
	public static final String KEY_FINEDUST_TIME = "n_pmtime";
	
	public static final String KEY_TUKBO_INDEX = "t_";
	public static final String KEY_TUKBO_TITLE = "t_n";
	public static final String KEY_TUKBO_CONTENTS = "t_c";
	public static final String KEY_TUKBO_DATETIME = "t_t";
	public static final String KEY_TUKBO_AREA = "t_a";
	
	public static final String KEY_NEWS = "News";
	public static final String KEY_MAIN = "Main";
	public static final String KEY_TYPHOON = "Typhoon";
	public static final String KEY_TUKBO = "Tukbo";
	
	public static final String KEY_TITLE = "title";
	public static final String KEY_REGDATE = "regdate";
	
	public static final String KEY_NAME = "name";
	
	public static final String KEY_CURRENT = "Current";
	
	public static final String KEY_FILLTEMP = "f_t";
	
	public static final String KEY_SAYTIME = "tm";
	
	public static final int LIFE_UMBRELLA = 1;
	public static final int LIFE_CARWASH = 2;
	public static final int LIFE_OUTING = 3;
	public static final int LIFE_ULTRA = 4;
	public static final int LIFE_WASH = 5;
	
	/**
	 * Holds the raw reply of each kind (saveCurrentData) and resolves area codes and coordinates
	 * to location rows.
	 */
	private DbAdapter mDbAdapter;
	
	/**
	 * The single Network instance; its isConnecting state is what every start method checks before
	 * sending.
	 */
	private Network mNetwork;
	
	/**
	 * Receives a bundle with KEY_STATE and KEY_TYPE after each reply, whether it succeeded or not.
	 */
	private Handler mResultHandler;
	
	/**
	 * Non-null only while the dialog is shown; showLoadingDlg reuses it and closeLoadingDlg
	 * dismisses it and clears it.
	 */
	private ProgressDialog mLoadingDlg;
	
	/**
	 * mMapDataTable is indexed by MAP_TYPE and holds parsed text; mImageDataTable is indexed by
	 * IMAGEDATA_TYPE and holds downloaded bytes.
	 */
	private Data[] mMapDataTable;
	private Data[] mImageDataTable;
	
	/**
	 * Starts false, meaning Celsius; read by getTempUnit and the getTemp overloads that take no
	 * explicit unit flag.
	 */
	private boolean mFahr;
	
	/**
	 * Set before the busy check in startParsingMain, so it holds the last requested code whether
	 * or not that request was sent.
	 */
	private String mCurrentMainCode;
	
	private ImageIds mIconTable;

	/**
	 * All display tables below are loaded from resources once in the constructor.
	 */
	private String[] mWeekTable;
	private String[] mAmPmTable;
	private String[] mAmPmKorTable;
	private String[] mDayTable;
	private String[] mTempTable;
	private String[] mSeaCodeTable;
	
	/**
	 * Ascending upper bounds, one per fine-dust level, scanned in order by getFinedustIndex.
	 */
	private int[] mFinedustMaxTable;
	private String[] mFinedustTable;
	
	private String mYearText;
	private String mMonthText;
	private String mDayText;
	
	private String mLoadingText;
	
	/**
	 * Four entries each, indexed by the level from getFinedustIndex alongside mFinedustTable.
	 */
	private int[] mFinedustBgIdTable;
	private int[] mFinedustColorTable;
	
	/**
	 * Starts at 0, which equals ICON_A.
	 */
	private int mIconType;
	
	/**
	 * Needed only to show the ProgressDialog.
	 */
	private Context mContext;
	
	/**
	 * Handles text replies whose tag is "type,extra"; extra is the destination code for
	 * TRAVEL_START, the sea index for SEA_MAIN, and "0" otherwise.
	 */
	private Handler mDataResultHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			
			// Every text start method builds a two-part tag, so tag[1] exists for the cases that
			// read it.
			String[] tag = data.getString("tag").split(",");
			int type = Integer.parseInt(tag[0]);
			
			int state = STATE_SUCCESS;
			boolean result=data.getBoolean("result");
			String datas;
			
			// Cleared when this reply starts a follow-up request that should keep the dialog up.
			boolean closeloading = true;
			
			if(result)
			{
				datas = data.getString("datas");
				// A successful reply with an empty body is reported as FAIL and nothing is parsed
				// or saved.
				if(datas.length()>0)
				{
					switch(type)
					{
					// Starts the chain MAIN, NEWS, TUKBO, MAP; each step reports its own type, and
					// closeloading stays true, so the dialog closes after this first reply while
					// the rest continue in the background.
					case RESULT_TYPE_MAIN:
					case RESULT_TYPE_MAIN_SEARCH:
						createMain(datas, MAP_TYPE_MAIN);
						saveCurrentData(datas, MAP_TYPE_MAIN);
						startParsing(SERVER_FILE_NEWS, RESULT_TYPE_NEWS, false);
						break;
					// Parses and saves like MAIN but requests nothing further.
					case RESULT_TYPE_WIDGET:
						createMain(datas, MAP_TYPE_MAIN);
						saveCurrentData(datas, MAP_TYPE_MAIN);
						break;
					case RESULT_TYPE_NEWS:
						createNews(datas);
						saveCurrentData(datas, MAP_TYPE_NEWS);
						startParsing(SERVER_FILE_TUKBO, RESULT_TYPE_TUKBO, false);
						break;
					case RESULT_TYPE_TUKBO:
						createNewsForTukbo(datas);
						saveCurrentData(datas, MAP_TYPE_NEWS);
						startParsing(SERVER_FILE_MAP, RESULT_TYPE_MAP, false);
						break;
					case RESULT_TYPE_MAP:
						createMap(datas);
						saveCurrentData(datas, MAP_TYPE_MAP);
						break;
					case RESULT_TYPE_DETAIL:
						createMain(datas, MAP_TYPE_DETAIL);
						saveCurrentData(datas, MAP_TYPE_DETAIL);
						break;
					case RESULT_TYPE_TUKBO_IMAGE:
						createNewsForTukbo(datas);
						saveCurrentData(datas, MAP_TYPE_NEWS);
						// The image is fetched only when the TUKBO image slot has never loaded or
						// its stamp is older than REFRESH_TIME; otherwise the dialog closes now.
						if(checkImageRefresh(IMAGEDATA_TYPE_TUKBO, 0))
						{
							startDownload(SERVER_FILE_TUKBO_IMAGE, type, false);
							closeloading = false;
						}
						// Reported as TUKBO because the text part is done; the image reply arrives
						// later on mDownloadResultHandler with type TUKBO_IMAGE.
						type = RESULT_TYPE_TUKBO;
						break;
					case RESULT_TYPE_TYPHOON:
						createNewsForTyphoon(datas);
						saveCurrentData(datas, MAP_TYPE_NEWS);
						// Unlike the warning image, the typhoon image is always requested, with no
						// staleness check.
						startDownload(SERVER_FILE_TYPHOON_IMAGE, RESULT_TYPE_TYPHOON_IMAGE, false);
						closeloading = false;
						break;
					case RESULT_TYPE_TRAVEL_START:
						createMain(datas, MAP_TYPE_TRAVEL_START);
						saveCurrentData(datas, MAP_TYPE_TRAVEL_START);
						// tag[1] carries the destination code that startParsingTravel put in the
						// tag.
						startParsingMain(tag[1], RESULT_TYPE_TRAVEL_END, false);
						closeloading = false;
						break;
					case RESULT_TYPE_TRAVEL_END:
						createMain(datas, MAP_TYPE_TRAVEL_END);
						saveCurrentData(datas, MAP_TYPE_TRAVEL_END);
						break;
					case RESULT_TYPE_SEA_MAIN:
						createSea(datas);
						saveCurrentData(datas, MAP_TYPE_SEA);
						// 두 칸 뒤의 해역 코드로 이어서 요청
						int seatype = Integer.parseInt(tag[1]) + 2;
						// A tag of "4,..." leads to a request for index 6; startParsingSea returns
						// false once the index reaches the table end or Network is busy, which
						// ends the chain and lets the dialog close.
						if(startParsingSea(seatype, RESULT_TYPE_SEA_MAIN, false))
							closeloading = false;
						break;
					case RESULT_TYPE_SEA:
						createSea(datas);
						saveCurrentData(datas, MAP_TYPE_SEA);
						break;
						
					case RESULT_TYPE_NEWSLIST:
						createNewsList(datas);
						saveCurrentData(datas, MAP_TYPE_NEWSLIST);
						break;
					}
				}
				else
				{
					state = STATE_FAIL;
				}
			}
			else
			{
				state = STATE_ERROR;
			}
			
			// Runs for SUCCESS, FAIL and ERROR alike, so the caller always learns the outcome of
			// each request.
			sendResultMsg(state, type);
			if(closeloading)
				closeLoadingDlg();
		}
	};
	
	/**
	 * Handles binary replies whose tag is "index,type", the reverse order of text tags; index is 0
	 * for single images and 1 to 5 for numbered frames.
	 */
	private Handler mDownloadResultHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			Bundle msgdata = msg.getData();
			
			int state;
			boolean result = msgdata.getBoolean("result");
			byte[] data;
			
			String[] tag = msgdata.getString("tag").split(",");
			int index = Integer.parseInt(tag[0]);
			int type = Integer.parseInt(tag[1]);
			
			if(result)
			{
				data = msgdata.getByteArray("datas");
				
				if(data!=null && data.length>0)
				{
					switch(type)
					{
					case RESULT_TYPE_TUKBO_IMAGE:
						// Single images go to slot 0 and stamp time 0, the stamp checkImageRefresh
						// reads.
						mImageDataTable[IMAGEDATA_TYPE_TUKBO].set(data, 0, 0);
						break;
					case RESULT_TYPE_TYPHOON_IMAGE:
						mImageDataTable[IMAGEDATA_TYPE_TYPHOON].set(data, 0, 0);
						break;
					case RESULT_TYPE_SATELLITE:
						// Frames are numbered from 1, so frame n lands in slot n-1; after frame 5
						// is stored the index becomes 6 and the chain stops.
						mImageDataTable[IMAGEDATA_TYPE_SATELLITE].set(data, index-1, 0);
						index++;
						if(index<6)
							startDownload(SERVER_FILE_SATELLITE, index, RESULT_TYPE_SATELLITE, false);
						break;
					case RESULT_TYPE_RADAR:
						mImageDataTable[IMAGEDATA_TYPE_RADAR].set(data, index-1, 0);
						index++;
						if(index<6)
							startDownload(SERVER_FILE_RADAR, index, RESULT_TYPE_RADAR, false);
						break;
					}
					
					// Any non-empty reply counts as success, even for a type with no case above.
					state = STATE_SUCCESS;
				}
				else
					state = STATE_FAIL;
			}
			else
			{
				state = STATE_ERROR;
			}
			
			sendResultMsg(state, type);
			
			// Runs after every image reply, so in a frame chain the dialog closes after the first
			// frame.
			closeLoadingDlg();
		}
	};
	
	/**
	 * Builds the data slots and loads all display strings, units, sea codes and fine-dust tables
	 * from resources; the context is kept for showing the dialog.
	 */
	public WeatherDatas(Context context, DbAdapter dbadapter, Handler resulthandler)
	{
		mDbAdapter = dbadapter;
		
		mNetwork = new Network();
		mResultHandler = resulthandler;

		mIconTable = new ImageIds();
		
		createMapDataTable();
		createImageDataTable();

		Resources res=context.getResources();
		mWeekTable = res.getStringArray(R.array.day_of_week);
		mYearText = res.getString(R.string.data_year);
		mMonthText = res.getString(R.string.data_month);
		mDayText = res.getString(R.string.data_day);
		mDayTable = res.getStringArray(R.array.day);
		mAmPmTable = res.getStringArray(R.array.am_pm);
		mAmPmKorTable = res.getStringArray(R.array.am_pm_kor);
		mTempTable = res.getStringArray(R.array.temp_unit);
		mSeaCodeTable = res.getStringArray(R.array.sea_item_code);
		mFinedustMaxTable = res.getIntArray(R.array.finedust_max);
		mFinedustTable = res.getStringArray(R.array.finedust);
		mLoadingText = res.getString(R.string.loading_message);
		
		// getFinedustIndex can return mFinedustMaxTable.length, so finedust_max must hold at most
		// three bounds to keep indexes within these four entries.
		mFinedustBgIdTable = new int[]{R.drawable.dust_condition_bg01, R.drawable.dust_condition_bg02, R.drawable.dust_condition_bg03, R.drawable.dust_condition_bg04};
		
		mFinedustColorTable = new int[]{
				res.getColor(R.color.finedust_good), 
				res.getColor(R.color.finedust_normal), 
				res.getColor(R.color.finedust_bad), 
				res.getColor(R.color.finedust_verybad)};
		
		mContext = context;
	}
	
	/**
	 * Creates one empty Data per MAP_TYPE with a single time stamp; the NEWS slot gets three
	 * stamps because news, warnings and typhoon refresh separately.
	 */
	private void createMapDataTable()
	{
		mMapDataTable = new Data[LENGTH_MAP];
		
		for(int i=0;i<LENGTH_MAP;i++) mMapDataTable[i]=new Data();
		mMapDataTable[MAP_TYPE_NEWS].createTime(3);
	}
	
	private void createImageDataTable()
	{
		// Sizes are 1, 1, 5, 5 in IMAGEDATA_TYPE order; each Data(int) also gets one time stamp.
		mImageDataTable = new Data[] {new Data(1), new Data(1), new Data(5), new Data(5)};
	}
	
	/**
	 * Scans the main document in one forward pass: each search starts where the previous match
	 * ended. The time attribute, Area and A_code must be present in that order, followed by Now,
	 * Daily_1.., Time_1.., Week_0.., Week_GC, and any remaining tags, which become the Life map.
	 */
	public void createMain(String datas, int mapindex)
	{
		HashMap<String, HashMap> mainmap = new HashMap<String, HashMap>();
		HashMap<String, String> map;
		
		int index;
		Value value;
		
		map = new HashMap<String, String>();
		
		value = getValue("time=\"", "\">", datas, 0);
		map.put(KEY_TIME, value.mText);
		value = getValue("<"+KEY_AREA+">", "</"+KEY_AREA+">", datas, value.mIndex);
		map.put(KEY_AREA, value.mText);
		value = getValue("<"+KEY_CODE+">", "</"+KEY_CODE+">", datas, value.mIndex);
		map.put(KEY_CODE, value.mText);
		
		mainmap.put(KEY_INFO, map);
		
		// If Now is absent, index becomes -1; String.indexOf treats a negative start as 0, so the
		// next search begins at the start of the text.
		index=setData(mainmap, KEY_NOW, datas, value.mIndex);

		// Stores Daily_1, Daily_2, and so on until the first missing number; if Daily_1 to Daily_3
		// exist, it returns the position after Daily_3.
		index=setDataArray(1, "_", mainmap, KEY_DAILY, datas, index);
		index=setDataArray(1, "_", mainmap, KEY_TIME, datas, index);
		index=setDataArray(0, "_", mainmap, KEY_WEEK, datas, index);
		
		index=setData(mainmap, KEY_WEEKGC, datas, index);
		
		// Collects the flat tags that follow Week_GC into one map, stopping at the first tag with
		// no matching close.
		mainmap.put(KEY_LIFE, getMap(datas, index));
		
		// Replaces the whole MAIN or DETAIL map and stamps the slot's single time.
		mMapDataTable[mapindex].set(mainmap, 0);
	}
	
	/**
	 * News.dat is a list of "$name = 'value';\n" rows, parsed by getMap(String) into one flat map
	 * stored under KEY_NEWS.
	 */
	private void createNews(String datas)
	{
		Data table = mMapDataTable[MAP_TYPE_NEWS];
		if(table.mMap==null) table.mMap = new HashMap<String, HashMap>();
		table.mMap.put(KEY_NEWS, getMap(datas));
		table.mTime[WeatherDatas.TIME_TYPE_NEWS_NEWS]=System.currentTimeMillis();
	}
	
	/**
	 * When the time attribute is missing, nothing is stored and the TUKBO stamp is not updated.
	 */
	private void createNewsForTukbo(String datas)
	{
		Data table = mMapDataTable[MAP_TYPE_NEWS];
		if(table.mMap==null) table.mMap = new HashMap<String, HashMap>();
		HashMap<String, String> map = new HashMap<String, String>();
		Value value = getValue("time=\"", "\">", datas, 0);
		
		if(value!=null)
		{
			map.put(KEY_TIME, value.mText);
			// The time value and the warning's tags share one map, so a tag named Time would
			// overwrite it.
			table.mMap.put(KEY_TUKBO, getMap(map, datas, value.mIndex));
			table.mTime[WeatherDatas.TIME_TYPE_NEWS_TUKBO]=System.currentTimeMillis();
		}
	}
	
	/**
	 * The time attribute is read first; only the text between the Typhoon tags is then parsed into
	 * the same map.
	 */
	private void createNewsForTyphoon(String datas)
	{
		Data table = mMapDataTable[MAP_TYPE_NEWS];
		if(table.mMap==null) table.mMap = new HashMap<String, HashMap>();
		HashMap<String, String> map = new HashMap<String, String>();
		Value value = getValue("time=\"", "\">", datas, 0);
		map.put(KEY_TIME, value.mText);
		value = getValue("<"+KEY_TYPHOON+">", "</"+KEY_TYPHOON+">", datas, value.mIndex);
		table.mMap.put(KEY_TYPHOON, getMap(map, value.mText, 0));
		table.mTime[WeatherDatas.TIME_TYPE_NEWS_TYPHOON]=System.currentTimeMillis();
	}
	
	/**
	 * Builds a two-level index from the whole-country document: outer key is the Area_W text,
	 * inner key is the Code text, and each value holds Info, Now and numbered Daily maps.
	 */
	private void createMap(String datas)
	{
		HashMap<String, HashMap> mainmap = new HashMap<String, HashMap>();
		HashMap<String, HashMap> wareamap, areamap;
		HashMap<String, String> map;
		
		int length, index, index2;
		Value value, keyvalue, wkeyvalue;
		String areadatas;
		
		index = 0;
		length = datas.length();
		while(index<length)
		{
			// Matching "<Info" without ">" keeps the tag's attributes, such as time="...", inside
			// areadatas; the loop ends when no further Info block follows.
			value = getValue("<Info", "</Info>", datas, index);
			if(value==null) break;
			areadatas = value.mText;
			index=value.mIndex;
			
			wkeyvalue = getValue("<Area_W>", "</Area_W>", areadatas, 0);
			keyvalue = getValue("<Code>", "</Code>", areadatas, wkeyvalue.mIndex);
			
			// Blocks that share an Area_W value are merged into the same inner map.
			wareamap = mainmap.get(wkeyvalue.mText);
			if(wareamap==null)
			{
				wareamap = new HashMap<String, HashMap>();
				mainmap.put(wkeyvalue.mText, wareamap);
			}
			
			areamap = new HashMap<String, HashMap>();
			map = new HashMap<String, String>();
			
			value = getValue("time=\"", "\">", areadatas, 0);
			map.put(KEY_TIME, value.mText);
			value = getValue("<Code>", "</Code>", areadatas, value.mIndex);
			map.put(KEY_CODE, value.mText);
			value = getValue("<Area>", "</Area>", areadatas, value.mIndex);
			map.put(KEY_AREA, value.mText);
			
			areamap.put(KEY_INFO, map);
			index2=setData(areamap, KEY_NOW, areadatas, value.mIndex);
			// Empty divider gives keys Daily1, Daily2, and so on.
			setDataArray(1, "", areamap, KEY_DAILY, areadatas, index2);
			wareamap.put(keyvalue.mText, areamap);	
		}
		
		mMapDataTable[MAP_TYPE_MAP].set(mainmap, 0);
	}
	
	/**
	 * Unlike createMain, this adds one entry keyed by the sea code to the shared SEA map, so each
	 * reply in the SEA_MAIN chain accumulates instead of replacing.
	 */
	private void createSea(String datas)
	{
		Data table = mMapDataTable[MAP_TYPE_SEA];
		if(table.mMap==null) table.mMap = new HashMap<String, HashMap>();
		
		HashMap<String, HashMap> mainmap = new HashMap<String, HashMap>();
		HashMap<String, String> map;
		
		Value value;
		String key;
		
		map = new HashMap<String, String>();
		
		value = getValue("time=\"", "\">", datas, 0);
		map.put(KEY_TIME, value.mText);
		value = getValue("<"+KEY_AREA+">", "</"+KEY_AREA+">", datas, value.mIndex);
		map.put(KEY_AREA, value.mText);
		
		mainmap.put(KEY_INFO, map);
		
		value = getValue("<"+KEY_CODE+">", "</"+KEY_CODE+">", datas, value.mIndex);
		key=value.mText;
		
		// Numbering starts at 0 here: Daily0, Daily1, and so on.
		setDataArray(0, "", mainmap, KEY_DAILY, datas, value.mIndex);
		
		table.mMap.put(key, mainmap);
		table.mTime[0]=System.currentTimeMillis();
	}
	
	/**
	 * Each row looks like "$name = 'value'"; the name ends at the last " = " and the value at the
	 * last quote. For "$title = 'Rain's end'", the name is "title" and the value is "Rain's end",
	 * because the inner quote is skipped.
	 */
	private void createNewsList(String datas)
	{
		HashMap<String, HashMap> mainmap = new HashMap<String, HashMap>();
		HashMap<String, String> map;
		Value value;
		String[] splitDatas;
		
		int i, length;
		
		map = new HashMap<String, String>();
		// Removes the HTML meta line so it does not become part of the first row.
		datas = datas.replace("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">", "");
		
		splitDatas = datas.split(";\n");
		length = splitDatas.length;
		
		for(i=0;i<length;i++)
		{
			value = getValueForLastEnd("$", " = ", splitDatas[i], 0);
			map.put(value.mText, getValueForLastEnd("'", "'", splitDatas[i], value.mIndex).mText);
		}
		
		mainmap.put(KEY_NEWS, map);
		
		mMapDataTable[MAP_TYPE_NEWSLIST].set(mainmap, 0);
	}
	
	/**
	 * Tries key+divide+i from start up to 49 and stops at the first missing number. It returns the
	 * end of the last block found, or the input index when none is found. Blocks must appear in
	 * increasing order, because each search begins after the previous match.
	 */
	private int setDataArray(int start, String divide, HashMap<String, HashMap> map, String key, String datas, int index)
	{
		int index2;
		for(int i=start;i<50;i++)
		{
			index2=setData(map, key+divide+i, datas, index);
			if(index2<0) break;
			index = index2;
		}
		
		return index;
	}
	
	/**
	 * Returns -1 and leaves the map unchanged when the block is absent; otherwise it stores the
	 * block's inner tags and returns the position after its closing tag.
	 */
	private int setData(HashMap<String, HashMap> map, String key, String datas, int index)
	{
		Value value;
		value = getValue("<"+key+">", "</"+key+">", datas, index);
		if(value==null)
			return -1;
		else
		{
			map.put(key, getMap(value.mText, 0));
			return value.mIndex;
		}
	}

	private HashMap<String, String> getMap(String data, int index)
	{
		return getMap(new HashMap<String, String>(), data, index);
	}
	
	/**
	 * Reads the next tag name with getKey and takes the text up to its matching close, repeating
	 * from there. For "<a>1</a><b>2</b></Now>", it stores a=1 and b=2; the key "/Now" has no
	 * "<//Now>", so the loop ends. When no '<' remains, the key is null and the search is for
	 * "<null>".
	 */
	private HashMap<String, String> getMap(HashMap<String, String> map, String data, int index)
	{
		String key;
		Value subvalue;
		int length = data.length();
		
		while(index<length)
		{
			key = getKey(data, index);
			subvalue = getValue("<"+key+">", "</"+key+">", data, index);
			if(subvalue==null)
				break;
			else
			{
				map.put(key, subvalue.mText);
				index = subvalue.mIndex;
			}
		}
		
		return map;
	}
	
	/**
	 * Returns the text between the next '<' at or after index and the following '>', or null when
	 * either is missing.
	 */
	private String getKey(String data, int index)
	{
		index = data.indexOf("<", index);
		if(index>=0)
		{
			index++;
			int index2 = data.indexOf(">", index);
			if(index2>=0)
				return data.substring(index, index2);
		}
		
		return null;
	}
	
	/**
	 * For "<Area>Seoul</Area>" searched from 0, start becomes 6 and end becomes 11, giving text
	 * "Seoul" and mIndex 18, just past the close, where the next search resumes.
	 */
	private Value getValue(String startkey, String endkey, String data, int index)
	{
		int start = data.indexOf(startkey, index);
		if(start>=0)
		{
			start+=startkey.length();
			int end = data.indexOf(endkey, start);
			if(end>=0)
				return new Value(data.substring(start, end), end+endkey.length());
		}
		
		return null;
	}
	
	/**
	 * The end is the last occurrence in the whole string, wherever the start is; substring throws
	 * when that last occurrence lies before the start.
	 */
	private Value getValueForLastEnd(String startkey, String endkey, String data, int index)
	{
		int start = data.indexOf(startkey, index);
		if(start>=0)
		{
			start+=startkey.length();
			int end = data.lastIndexOf(endkey);
			if(end>=0)
				return new Value(data.substring(start, end), end+endkey.length());
		}
		
		return null;
	}
	
	/**
	 * Every row must contain " = "; the key drops its first character and the value drops its
	 * first and last characters, so "$title = 'Hi'" maps title to Hi.
	 */
	private HashMap<String, String> getMap(String data)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		
		String[] rows = data.split(";\n");
		String[] values;
		int i, length = rows.length;
		
		for(i=0;i<length;i++)
		{
			values = rows[i].split(" = ");
			map.put(values[0].substring(1), values[1].substring(1, values[1].length()-1));
		}
		
		return map;
	}
	
	/**
	 * Returns the stored map itself, so changes made by the caller alter the held data.
	 */
	public HashMap getMap(int type)
	{
		return mMapDataTable[type].mMap;
	}
	
	/**
	 * True once a reply of that kind has been parsed, regardless of age.
	 */
	public boolean checkData(int type)
	{
		return mMapDataTable[type].mMap!=null;
	}
	
	/**
	 * Two-level lookup that returns null when the slot is empty or key is absent.
	 */
	public String getData(int type, String key, String subkey)
	{
		String data = null;
		Data table = mMapDataTable[type];
		
		if(table.mMap!=null)
		{
			HashMap<String, String> map = table.mMap.get(key);
			
			if(map!=null)
				data = map.get(subkey);
		}
		
		return data;
	}
	
	/**
	 * Walks the nested path and then reads key/subkey; for MAP_TYPE_MAP, keys are {Area_W, Code}.
	 */
	public String getData(int type, String[] keys, String key, String subkey)
	{
		HashMap<String, HashMap> map;
		HashMap<String, String> submap;
		
		map = getData(type, keys);
		if(map!=null)
			submap = map.get(key);
		else
			return null;
		
		if(submap!=null)
		{
			return submap.get(subkey);
		}
		else
			return null;
	}
	
	/**
	 * An empty keys array returns the root map; any missing step returns null.
	 */
	public HashMap<String, HashMap> getData(int type, String[] keys)
	{
		HashMap<String, HashMap> map;
		map = mMapDataTable[type].mMap;
		
		if(map!=null)
		{
			int i;
			int length = keys.length;
			
			for(i=0;i<length;i++)
			{
				map = map.get(keys[i]);
				if(map==null)
					return null;
			}
		}
		
		return map;
	}
	
	public String getDateTime(int type, String[] keys, String key, String subkey)
	{
		String data = getData(type, keys, key, subkey);
		
		if(data!=null)
			return getDateTime(data);
		else
			return null;
		
	}
	
	public String getDateTime(int type, String key, String subkey)
	{
		String data = getData(type, key, subkey);
		
		if(data!=null)
			return getDateTime(data);
		else
			return null;
		
	}
	
	/**
	 * Expects "YYYY-MM-DD HH:MM", where the minutes may carry a quote that is stripped. It builds
	 * a Seoul-time calendar only to get the weekday and AM/PM, then prints the hour in 12-hour
	 * form: hour 14 prints "02" after the PM label, and hours 0 and 12 stay as they are.
	 */
	private String getDateTime(String data)
	{
		String[] datetime = data.split(" ");
		if(datetime!=null && datetime.length>1)
		{
			String[] date = datetime[0].split("-");
			if(date!=null && date.length>2)
			{
				String[] time = datetime[1].split(":");
				if(time!=null && time.length>1)
				{
					Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
					String minute = time[1].replace("\"", "");
					calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1])-1, Integer.parseInt(date[2]), Integer.parseInt(time[0]), Integer.parseInt(minute));
					
					int hour = Integer.parseInt(time[0]);
					if(hour>12) hour-=12;
					
					return
					date[0]+"."+
					date[1]+"."+
					date[2]+"("+
					mWeekTable[calendar.get(Calendar.DAY_OF_WEEK)-1]+") "+
					mAmPmTable[calendar.get(Calendar.AM_PM)]+" "+
					((hour<10) ? ("0"+hour) : (hour+""))+":"+minute;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Expects a compact "YYYYMMDDHHmm" text and inserts separators, giving "YYYY.MM.DD HH:mm";
	 * text shorter than 10 characters throws.
	 */
	public String getDateTimeForPure(int type, String key, String subkey)
	{
		String data = getData(type, key, subkey);
		
		if(data!=null)
		{
			return
			data.substring(0, 4)+"."+
			data.substring(4,6)+"."+
			data.substring(6,8)+" "+
			data.substring(8,10)+":"+
			data.substring(10);
		}
		else
			return null;
	}
	
	/**
	 * Keeps the first 16 characters, "YYYY-MM-DD HH:mm", with dashes turned into dots.
	 */
	public String getDateTimeForPurePoint(int type, String key, String subkey)
	{
		String data = getData(type, key, subkey);
		
		if(data!=null)
		{
			return
			data.substring(0, 16).replace("-", ".");
		}
		else
			return null;
	}
	
	public String getDate(int type, String key, String subkey, boolean daytext, boolean year, boolean system)
	{
		String data = getData(type, key, subkey);
		
		if(data!=null)
		{
			return getDate(data, daytext, year, system);
		}
		else
			return null;
	}
	
	public String getDate(int type, String[] keys, String key, String subkey, boolean daytext,  boolean year, boolean system)
	{
		String data = getData(type, keys, key, subkey);
		
		if(data!=null)
		{
			return getDate(data, daytext, year, system);
		}
		else
			return null;
	}
	
	/**
	 * Expects "Y/M/D weekday". The system form keeps zero-padded fields as "MM.DD(weekday)"; the
	 * other form parses the numbers, so "03" becomes "3" followed by the month text. With daytext,
	 * it prefixes the mDayTable label for the day offset from today, and returns null when the
	 * date is not within that table.
	 */
	private String getDate(String data, boolean daytext, boolean year, boolean system)
	{
		String[] dateweek = data.split(" ");
		if(dateweek!=null && dateweek.length>1)
		{
			String[] date = dateweek[0].split("/");
			if(date!=null && date.length>2)
			{
				String text;
				
				if(system)
				{
					text=
						((year)?(date[0]+"."):"")+
						date[1]+"."+
						date[2]+"("+dateweek[1]+")";
				}
				else
				{
					text=
						((year)?(date[0]+mYearText+" "):"")+
						Integer.parseInt(date[1])+mMonthText+" "+
						Integer.parseInt(date[2])+mDayText+"("+dateweek[1]+")";
				}
				
				if(!daytext) return text;
				int index = getDayForToday(date);
				if(index<0 || index>=mDayTable.length) return null;
				return mDayTable[index]+" "+text;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns {days from today, or -1 when the date is not within the next 30 days; 0 when the
	 * third token equals the first Korean AM/PM label, else 1}.
	 */
	public int[] getDateState(int type, String[] keys, String key, String subkey)
	{
		String data = getData(type, keys, key, subkey);
		
		if(data!=null)
		{
			String[] dateweekampm = data.split(" ");
			if(dateweekampm!=null && dateweekampm.length>2)
			{	
				String[] datetime = dateweekampm[0].split("/");
				return new int[]{getDayForToday(datetime),  ((!dateweekampm[2].equals(mAmPmKorTable[0]))?1:0)};
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the second space-separated token with quotes removed; text without a space throws.
	 */
	public String getTime(int type, String key, String subkey)
	{
		String data = getData(type, key, subkey);
		
		if(data!=null)
		{
			return (data.split(" ")[1].replace("\"", ""));
		}
		else
			return null;
	}
	
	/**
	 * Hours below 12 keep the original text, for example "09:30" becomes AM 09:30; "12:05" becomes
	 * PM 12:05; "15:05" becomes PM 3:05, with no zero padding.
	 */
	public String getTime(int type, String key, String subkey, boolean ampmKor)
	{
		String data = getTime(type, key, subkey);
		String[] table;
		if(data!=null)
		{
			if(ampmKor)
				table=mAmPmKorTable;
			else
				table=mAmPmTable;
			
			String[] times = data.split(":");
			int hour = Integer.parseInt(times[0]);
			
			if(hour<12)
				return table[0]+" "+data;
			else
				return table[1]+" "+((hour!=12) ? (hour-12)  : 12)+":"+times[1];
		}
		else
			return null;
	}
	
	/**
	 * Uses the caller's unit flag instead of mFahr; Fahrenheit values come from Utils.getFahr, and
	 * the icon and button ids swap between ICON_A and ICON_B with the unit.
	 */
	public Temp getTemp(int type, String key, String subkey, boolean fahr)
	{
		String data = getData(type, key, subkey);
		return (data!=null) ? ((fahr) ?  
				(new Temp("" + Utils.getFahr(data), mIconTable.get(ImageIds.TYPE_TEMP_ICON, ICON_B), mIconTable.get(ImageIds.TYPE_TEMP_CHANGE, ICON_A), mTempTable[1]))
				:
				(new Temp(data, mIconTable.get(ImageIds.TYPE_TEMP_ICON, ICON_A), mIconTable.get(ImageIds.TYPE_TEMP_CHANGE, ICON_B), mTempTable[0])))
				: null;
	}
	
	public String getTemp(int type, String key, String subkey)
	{
		String data = getData(type, key, subkey);
		return (data!=null) ? ((mFahr) ? ("" + Utils.getFahr(data)) : (data)) : null;
	}
	
	public String getTemp(int type, String[] keys,String key, String subkey)
	{
		String data = getData(type, keys, key, subkey);
		return (data!=null) ? ((mFahr) ? ("" + Utils.getFahr(data)) : (data)) : null;
	}
	
	public String getTempUnit()
	{
		return mTempTable[(mFahr)? 1: 0];
	}
	
	/**
	 * A negative hour means no night variant is chosen in getImageType.
	 */
	public int getImageId(int type, String[] keys, String key, String subkey, int idtype)
	{
		return getImageId(type, keys, key, subkey, idtype, -1);
	}
	
	public int getImageId(int type, String key, String subkey, int idtype)
	{
		return getImageId(type, key, subkey, idtype, -1);
	}
	
	public int getImageId(int type, String[] keys, String key, String subkey, int idtype, int hour)
	{
		String data = getData(type, keys, key, subkey);
		if(data!=null)
		{
			return getImageId(data, idtype, hour);
		}
		else
			return -1;
	}
	
	public int getImageId(int type, String key, String subkey, int idtype, int hour)
	{
		String data = getData(type, key, subkey);
		if(data!=null)
		{
			return getImageId(data, idtype, hour);
		}
		else
			return -1;
	}
	
	/**
	 * Stored weather codes are 1-based, so "3" selects index 2; a parse failure or any exception
	 * from the icon table yields -1.
	 */
	public int getImageId(String data, int idtype, int hour)
	{
		int id = -1;
		
		try{
			id = mIconTable.get(getImageType(idtype, hour), Integer.parseInt(data)-1);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return id;
	}
	
	/**
	 * Only types below 12 are remapped to the selected icon set. An hour at or past NIGHT_HOUR
	 * picks the next type id, so hour 20 gives idtype+1, while hour 10 or -1 leaves it unchanged.
	 */
	private int getImageType(int idtype, int hour)
	{
		if(idtype<12)
		{
			switch(mIconType)
			{
			case ICON_B:
				idtype = ImageIds.TYPE_OMG_WA_386X326;
				break;
			case ICON_C:
				idtype = ImageIds.TYPE_OMG_WS_386X326;
				break;
			case ICON_D:
				idtype = ImageIds.TYPE_OMG_WR_386X326;
				break;
			}
		}
		
		return (hour>=0 && hour>=NIGHT_HOUR) ? (idtype+1) : idtype;
	}
	
	/**
	 * Buckets the numeric value by step, so 57 with step 10 selects index 5; a non-numeric value
	 * falls back to index 0, and missing data gives -1.
	 */
	public int getImageIdForStep(int type, String key, String subkey, int idtype, int step)
	{
		String data = getData(type, key, subkey);
		int id = -1;
		
		if(data!=null)
		{
			try{
				id = mIconTable.get(idtype, Integer.parseInt(data)/step);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				id = mIconTable.get(idtype, 0);
			}
		}
		
		return id;
	}
	
	public int getHour(int type, String[] keys, String key, String subkey)
	{
		String data = getData(type, keys, key, subkey);
		
		if(data!=null)
		{
			return getHour(data);
		}
		
		return -1;
	}
	
	public int getHour(int type, String key, String subkey)
	{
		String data = getData(type, key, subkey);
		
		if(data!=null)
		{
			return getHour(data);
		}
		
		return -1;
	}
	
	/**
	 * Reads HH from "date HH:MM"; returns -1 when the text has no time part or the hour is not a
	 * number.
	 */
	private int getHour(String data)
	{
		String[] datetime = data.split(" ");
		if(datetime!=null && datetime.length>1)
		{
			String[] time = datetime[1].split(":");
			if(time!=null && time.length>1)
			{
				try{
					return Integer.parseInt(time[0]);
				}catch(Exception ex){ex.printStackTrace();}
			}
		}
		
		return -1;
	}
	
	/**
	 * Compares the date with today and each of the next 29 days in Seoul time, returning the
	 * offset 0 to 29; past dates and later ones give -1, and non-numeric parts throw.
	 */
	private int getDayForToday(String[] date)
	{
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"));
		int i;
		
		for(i=0;i<30;i++)
		{
			if(
			(Integer.parseInt(date[0])==calendar.get(Calendar.YEAR)) &&
			(Integer.parseInt(date[1])==calendar.get(Calendar.MONTH)+1) &&
			(Integer.parseInt(date[2])==calendar.get(Calendar.DATE)))
			{
				return i;
			}
			calendar.add(Calendar.DATE, 1);
		}
		
		
		return -1;
	}
	
	/**
	 * Returns null for a frame that has not been downloaded; index must be below the slot's image
	 * count, 1 or 5.
	 */
	public byte[] getImageData(int type, int index)
	{
		Data.Image[] image = mImageDataTable[type].mImages;
		return (image==null) ? null : (image[index].mData);
	}
	
	/**
	 * Delegates to Data.checkRefresh; for NEWS, timetype selects news, warning or typhoon.
	 */
	public boolean checkMapRefresh(int type, int timetype)
	{
		return mMapDataTable[type].checkRefresh(timetype);
	}
	
	public boolean checkImageRefresh(int type, int timetype)
	{
		return mImageDataTable[type].checkRefresh(timetype);
	}
	
	/**
	 * Returns whether the unit changed, so the caller can redraw only when needed.
	 */
	public boolean setFahr(boolean fahr)
	{
		if(mFahr!=fahr)
		{
			mFahr = fahr;
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Returns whether the icon set changed; the new set affects only later getImageId calls.
	 */
	public boolean setIconType(int icontype)
	{
		if(mIconType!=icontype)
		{
			mIconType = icontype;
			return true;
		}
		else
			return false;
	}
	
	public boolean checkFahr()
	{
		return mFahr;
	}
	
	/**
	 * Returns null when the value is missing or not an integer; otherwise the level picks the
	 * text, background and color together.
	 */
	public FineDust getFinedust(int type, String key, String subkey)
	{
		FineDust finedust = null;
		
		String data = getData(type, key, subkey);
		
		if(data!=null)
		{
			try{
				int value = Integer.parseInt(data);
				int index = getFinedustIndex(value);
				
				finedust = new FineDust(data, mFinedustTable[index], mFinedustBgIdTable[index], mFinedustColorTable[index]);
			}catch(NumberFormatException ex)
			{
				ex.printStackTrace();
			}
		}
		
		return finedust;
	}
	
	/**
	 * Returns the first level whose bound is at least num. With bounds {30, 80, 150}, 45 gives 1
	 * and 200 gives 3, the value past the last bound.
	 */
	private int getFinedustIndex(int num)
	{
		int i, length = mFinedustMaxTable.length;
		
		for(i=0;i<length;i++)
			if(num<=mFinedustMaxTable[i])
				return i;
		
		return length;
	}
	
	/**
	 * The dialog is shown before the busy check; when this returns false it stays up until the
	 * running request's handler closes it.
	 */
	public boolean startParsingMain(String code, int resulttype, boolean loading)
	{
		if(loading)
			showLoadingDlg();
		
		Network network = mNetwork;
		mCurrentMainCode = code;
		
		if(network.isConnecting()) return false;
		
		network.clearParameter();
		network.setServerUri(SERVER_DOMAIN_VELDEREX, SERVER_FOLDER, SERVER_FILE_MAIN+code+SERVER_XML);
		network.startParsingData("utf-8", "POST", resulttype+",0", mDataResultHandler);
		
		return true;
	}
	
	/**
	 * An index past the sea table returns false before any dialog is shown, which is how the
	 * SEA_MAIN chain ends.
	 */
	public boolean startParsingSea(int index, int resulttype, boolean loading)
	{
		if(index>=mSeaCodeTable.length) return false;
		
		if(loading)
			showLoadingDlg();
		
		Network network = mNetwork;
		
		if(network.isConnecting()) return false;
		
		network.clearParameter();
		network.setServerUri(SERVER_DOMAIN_VELDEREX, SERVER_FOLDER, SERVER_FILE_SEA+mSeaCodeTable[index]+SERVER_XML);
		network.startParsingData("utf-8", "POST", resulttype+","+index, mDataResultHandler);
		
		return true;
	}
	
	/**
	 * Always shows the dialog and starts the two-step chain that mDataResultHandler continues with
	 * TRAVEL_END.
	 */
	public boolean startParsingTravel(String startcode, String endcode)
	{
		showLoadingDlg();
		
		Network network = mNetwork;
		
		if(network.isConnecting()) return false;
		
		network.clearParameter();
		network.setServerUri(SERVER_DOMAIN_VELDEREX, SERVER_FOLDER, SERVER_FILE_MAIN+startcode+SERVER_XML);
		// The end code rides in the tag so the result handler can request the destination next.
		network.startParsingData("utf-8", "POST", RESULT_TYPE_TRAVEL_START+","+endcode, mDataResultHandler);
		
		return true;
	}
	
	public boolean startParsing(String file, int resulttype, boolean loading)
	{
		return startParsing(SERVER_DOMAIN_VELDEREX, SERVER_FOLDER, file, resulttype, loading);
	}
	
	/**
	 * Sends a text request tagged "resulttype,0", so the handler sees no extra value.
	 */
	public boolean startParsing(String domain, String folder, String file, int resulttype, boolean loading)
	{
		if(loading)
			showLoadingDlg();
		
		Network network = mNetwork;
		
		if(network.isConnecting()) return false;
		
		network.clearParameter();
		network.setServerUri(domain, folder, file);
		network.startParsingData("utf-8", "POST", resulttype+",0", mDataResultHandler);
		
		return true;
	}
	
	/**
	 * Single-image download tagged "0,resulttype", which the download handler stores in slot 0.
	 */
	public boolean startDownload(String file, int resulttype, boolean loading)
	{
		if(loading)
			showLoadingDlg();
		
		Network network = mNetwork;
		
		if(network.isConnecting()) return false;
		
		network.clearParameter();
		network.setServerUri(SERVER_DOMAIN_VELDEREX, SERVER_FOLDER, file);
		network.startDownloadFile("utf-8", "POST", "0,"+resulttype, mDownloadResultHandler);
		
		return true;
	}
	
	/**
	 * Builds a numbered file name, so "Radar2_", 3 and type 9 request "Radar2_3.png" with tag
	 * "3,9".
	 */
	public boolean startDownload(String file, int count, int resulttype, boolean loading)
	{
		if(loading)
			showLoadingDlg();
		
		Network network = mNetwork;
		
		if(network.isConnecting()) return false;
		
		network.clearParameter();
		network.setServerUri(SERVER_DOMAIN_VELDEREX, SERVER_FOLDER, file+count+SERVER_PNG);
		network.startDownloadFile("utf-8", "POST", count+","+resulttype, mDownloadResultHandler);
		
		return true;
	}
	
	/**
	 * Skips creation when a dialog is already showing, so repeated calls do not stack dialogs.
	 */
	private void showLoadingDlg()
	{
		if(mLoadingDlg==null)
			mLoadingDlg = ProgressDialog.show(mContext, "", mLoadingText, true);
	}
	
	private void closeLoadingDlg()
	{
		if(mLoadingDlg!=null)
		{
			mLoadingDlg.dismiss();
			mLoadingDlg=null;
		}
	}
	
	/**
	 * Shows the dialog only while a request is in flight.
	 */
	public void showLoadingDlgWithCheck()
	{
		if(mNetwork.isConnecting()) showLoadingDlg();
	}
	
	public boolean checkNetworkConnecting()
	{
		return mNetwork.isConnecting();
	}
	
	/**
	 * Returns the slot of the last frame in an unbroken run from slot 0. For example, slots 0 to 2
	 * filled and slot 3 empty give 2, none filled gives -1, and all five give 4.
	 */
	public int getDownloadFinishCount(int type)
	{
		Data.Image[] image = mImageDataTable[type].mImages;
		
		if(image!=null)
		{
			int i;
			int length = image.length;
			
			for(i=0;i<length;i++)
				if(image[i].mData==null)
					return i-1;
			
			return length-1;
		}
		else
			return -1;
	}
	
	public String getSeaCode(int type)
	{
		return mSeaCodeTable[type];
	}
	
	public String getCurrentMainCode()
	{
		return mCurrentMainCode;
	}
	
	/**
	 * Each call builds a fresh message from the caller's handler carrying only state and type; the
	 * data itself is read back through the getters.
	 */
	private void sendResultMsg(int state, int type)
	{
		Bundle data = new Bundle();
		data.putInt(KEY_STATE, state);
		data.putInt(KEY_TYPE, type);
		
		Message msg = mResultHandler.obtainMessage();
		msg.setData(data);
		mResultHandler.sendMessage(msg);
	}

	/**
	 * One storage slot: mMap holds parsed text kinds, mImages holds downloaded image kinds, and
	 * mTime holds one stamp per sub-kind, where 0 means never loaded.
	 */
	public class Data
	{
		public HashMap<String, HashMap> mMap;
		public Image[] mImages;
		
		public long[] mTime;
		
		public Data()
		{
			mMap = null;
			mImages = null;
			
			mTime = new long[1];
		}
		
		/**
		 * Image slots start with a null map and one stamp.
		 */
		public Data(int imagelength)
		{
			mMap = null;
			mTime = new long[1];
			
			createImage(imagelength);
		}
		
		/**
		 * Replaces the stamps with a new array of zeros, so every sub-kind counts as never loaded.
		 */
		public void createTime(int timelength)
		{
			mTime = new long[timelength];
		}
		
		/**
		 * Requires mImages, which only the Data(int) constructor creates.
		 */
		public void set(byte[] data, int index, int timeindex)
		{
			mImages[index].mData=data;
			
			mTime[timeindex]=System.currentTimeMillis();
		}
		
		public void set(HashMap<String, HashMap> map, int timeindex)
		{
			mMap=map;
			
			mTime[timeindex]=System.currentTimeMillis();
		}
		
		// 받은 적이 없거나 REFRESH_TIME이 지났으면 갱신 필요
		public boolean checkRefresh(int timeindex)
		{
			// With a stamp at t, this turns true once the current time exceeds t + 300000
			// milliseconds.
			return (mTime[timeindex]==0)? true:((mTime[timeindex]+REFRESH_TIME)<System.currentTimeMillis());
		}
		
		public void createImage(int length)
		{	
			mImages = new Image[length];
			
			int i;
			for(i=0;i<length;i++)
				mImages[i]=new Image();
		}
		
		public class Image
		{
			public byte[] mData = null;
		}
	}
	
	/**
	 * Pairs the extracted text with the position just past the end key, so scanning can resume
	 * there.
	 */
	private class Value
	{
		public String mText;
		public int mIndex;
		public Value(String text, int index)
		{
			mText =text;
			mIndex = index;
		}
	}
	
	/**
	 * mIconId and mButtonId come from the ImageIds temperature tables, chosen by unit in getTemp.
	 */
	public class Temp
	{
		public String mValue;
		public int mIconId;
		public int mButtonId;
		public String mUnit;
		
		public Temp(String value, int iconid, int buttonid, String unit)
		{
			mValue = value;
			mIconId = iconid;
			mButtonId = buttonid;
			mUnit = unit;
		}
	}
	
	/**
	 * mNum is the raw reading; the other fields come from the level tables.
	 */
	public class FineDust
	{
		public String mNum;
		public String mText;
		public int mBgId;
		public int mTextColor;
		
		public FineDust(String num, String text, int bgid, int textcolor)
		{
			mNum = num;
			mText = text;
			mBgId = bgid;
			mTextColor = textcolor;
		}
	}

//현재정보관련메소드
	public String getCurrentData(int type)// 기능)저장된 현재 날씨데이터 String 형태 리턴
	{
		// Returns the empty string when the cursor is null or empty; otherwise it reads the
		// "_Data" column of the current row.
		String data="";
		Cursor c = mDbAdapter.fetchWeatherMap(KEY_CURRENT, type);
		if(c!=null)
		{
			if(c.getCount()>0)
				data=c.getString(c.getColumnIndexOrThrow("_Data"));
				
			c.close();
		}
		return data;
	}

	/**
	 * Combines the location row found by the parsed MAIN A_code with the parsed Area text; returns
	 * "" when no row matches.
	 */
	public String getCurrentLocationName()//기능)현재 위치정보 문자열 형태 리턴(예) 도시 구이름 동이름)
	{
		String name = "";
		String town = getData(MAP_TYPE_MAIN, KEY_INFO, KEY_AREA);
		Cursor c = mDbAdapter.fetchLocation(getData(MAP_TYPE_MAIN, KEY_INFO, KEY_CODE));
		if(c!=null)
		{
			if(c.getCount()>0)
			{
				name +=
					c.getString(c.getColumnIndexOrThrow("_Area"))+" "+
					c.getString(c.getColumnIndexOrThrow("_SubArea"))+" "+
					town;
			}
			c.close();
		}
		
		return name;
	}
	
	public String getSimpleCurrentLocationName()//기능)간단한 위치 문자열 형태 리턴(예)구이름 동이름)
	{
		String name = "";
		String town = getData(MAP_TYPE_MAIN, KEY_INFO, KEY_AREA);
		Cursor c = mDbAdapter.fetchLocation(getData(MAP_TYPE_MAIN, KEY_INFO, KEY_CODE));
		if(c!=null)
		{
			if(c.getCount()>0)
			{
				name +=
					c.getString(c.getColumnIndexOrThrow("_SubArea"))+" "+town;
			}
			c.close();
		}
		
		return name;
	}
	 
	/**
	 * Returns null when no location row matches the coordinates.
	 */
	public String getCode(double longitude, double latitude)//역할) 경위도인 위치의 코드정보 리턴
	{
		String code = null;
		Cursor c = mDbAdapter.fetchLocation(longitude, latitude);
		if(c!=null)
		{
			if(c.getCount()>0)
				code = c.getString(c.getColumnIndexOrThrow("_Code"));
			c.close();
		}
		return code;
	}
	
	/**
	 * Tries an update first and inserts only when the update reports failure, so each type keeps
	 * one row under KEY_CURRENT; news and warning replies share MAP_TYPE_NEWS, so that row holds
	 * whichever arrived last.
	 */
	private void saveCurrentData(String data, int type)// 현재 데이터 저장
	{
		long datetime = System.currentTimeMillis();
		
		if(!mDbAdapter.updateWeatherMap(KEY_CURRENT, type, data, datetime))
			mDbAdapter.createWeatherMap(KEY_CURRENT, type, data, datetime);
	}
}
