/*
 * Shows a full-screen camera dialog that lays current weather over the live preview and turns a
 * shot into a shareable picture. On API 21 and up, a camera2 device streams into a TextureView and
 * stills come through an ImageReader. Below that, the legacy Camera streams into a SurfaceView and
 * returns JPEG bytes through a picture callback. Both paths end in makeShareImage, which on a
 * worker thread decodes the JPEG, fits it to the active skin view, draws the skin on top and
 * stores the result in mShareImage. The shot button flips the dialog between preview mode and
 * result mode (mState); in result mode the picture can be shared, saved to the public pictures
 * folder or deleted. setWeatherDatas must be called before the view is created, because
 * onCreateView builds the first skin from that data.
 */
package com.velderex.openweather;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.DialogFragment;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

@TargetApi(Build.VERSION_CODES.LOLLIPOP) public class CameraDialogFragment
	extends DialogFragment
{
	/**
	 * Argument key for the location text; onCreateView reads it from the fragment arguments and
	 * every skin shows it as given.
	 */
	public static final String KEY_LOCATION = "Location";

	/**
	 * FOLDER_NAME and FILE_SAVE_NAME name saved files under the public pictures directory, e.g.
	 * OpenWeather/WC_ plus milliseconds plus .jpg. FILE_NAME is the single file in app storage
	 * that share() overwrites each time.
	 */
	private final static String FOLDER_NAME =  "OpenWeather";
	private final static String FILE_NAME = "Camera.jpg";
	private final static String FILE_SAVE_NAME = "WC_";

	/**
	 * Skin indexes 0 to 3; they follow the order of the four skin buttons in setListener, whose
	 * tags carry the same numbers, and they index mSkinViewTable.
	 */
	private final static int SKIN_A = 0;
	private final static int SKIN_B = SKIN_A + 1;
	private final static int SKIN_C = SKIN_B + 1;
	private final static int SKIN_D = SKIN_C + 1;

	/**
	 * May be null; onDismiss calls it after the fragment's own dismiss handling.
	 */
	private DialogInterface.OnDismissListener mResultListener;

	private WeatherDatas mWeatherDatas;

	private Activity mActivity;

	private CameraManager mCameraManager;
	private Size mPreviewSize;
	private ImageReader mImageReader;
	private Handler mPictureHandler;

	/**
	 * Created on the UI thread in onCreateView, so Runnables posted through it from worker threads
	 * run on the UI thread.
	 */
	private Handler mActionHandler;

	private RelativeLayout mBgView;

	/**
	 * One overlay view per skin, null until that skin is first chosen and reused after that.
	 */
	private View mSkinViewTable[];
	private ImageButton mSkinButtonTable[];
	private String mWindText;
	private String mHumidityText;
	private int mSkinMargin;
	/**
	 * showLoadingDlg keeps at most one of these open, and closeLoadingDlg clears it.
	 */
	private ProgressDialog mLoadingDlg;

	/**
	 * true while the live preview shows, false while the captured picture shows; setBottomLayout
	 * keeps it in step with the buttons.
	 */
	private boolean mState;
	/**
	 * true once a save of the current picture has started; makeShareImage clears it for each new
	 * picture.
	 */
	private boolean mSave;
	/**
	 * The photo with the skin drawn over it; null until a picture is ready and again after delete.
	 */
	private Bitmap mShareImage;
	private String mLocation;

	/**
	 * onCreateView creates only one of these two views, chosen by API level; the other stays null.
	 */
	private TextureView mTextureView;
	private SurfaceView mSurfaceView;

	private ImageView mResultImageView;

	private ImageButton mShotButton;
	private ImageButton mDeleteButton;
	private ImageButton mSaveButton;

	/**
	 * Legacy camera, opened lazily in surfaceChanged and released in recycleCamera.
	 */
	private Camera mCamera;

	/**
	 * Background thread for the camera2 repeating preview request; it runs from onResume to
	 * onPause.
	 */
	private HandlerThread mPreviewThread;
	private Handler mPreviewHandler;
	/**
	 * When the camera2 device opens, sizes the TextureView's buffers to mPreviewSize and opens a
	 * session with two outputs: the preview surface and the ImageReader surface. Both must be
	 * listed here, because capturePicture later targets the reader surface inside this same
	 * session. The preview builder is kept so that setPreview can reuse it after each still.
	 */
	private CameraDevice.StateCallback mCameraStateCallback = new CameraDevice.StateCallback()
	{
		@Override
		public void onOpened(CameraDevice camera)
		{
			mCameraDevice = camera;
			try
			{
				SurfaceTexture texture = mTextureView.getSurfaceTexture();
				texture.setDefaultBufferSize(mPreviewSize.getWidth(),mPreviewSize.getHeight());
				Surface surface = new Surface(texture);
				CaptureRequest.Builder builder =
					camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
				builder.addTarget(surface);
				mPreviewBuilder = builder;
				camera.createCaptureSession(Arrays.asList(surface,mImageReader.getSurface()),
					new CameraCaptureSession.StateCallback()
					{

						@Override public void onConfigured(CameraCaptureSession session)
						{
							mCaptureSession = session;
							setPreview(session);
						}

						@Override public void onConfigureFailed(CameraCaptureSession session)
						{
						}
					},null);
			}
			catch(CameraAccessException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onDisconnected(CameraDevice camera)
		{
		}

		@Override
		public void onError(CameraDevice camera,int error)
		{
		}
	};

	/**
	 * Set in onOpened and cleared in closeCamera; capturePicture builds still requests from it.
	 */
	private CameraDevice mCameraDevice;

	private CaptureRequest.Builder mPreviewBuilder;

	/**
	 * Non-null only after a session is configured and until closeCamera; capturePicture returns
	 * early while it is null.
	 */
	private CameraCaptureSession mCaptureSession;

	/**
	 * Legacy JPEG callback; its bytes go through the same compositing as the camera2 path.
	 */
	private Camera.PictureCallback mPictureListener = new Camera.PictureCallback()
	{
		@Override public void onPictureTaken(byte[] data,Camera camera)
		{
			makeShareImage(data);
		}
	};

	@Override public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Drops the dialog's title bar so that the layout fills the dialog.
		setStyle(DialogFragment.STYLE_NO_TITLE,android.R.style.Theme_NoTitleBar);
	}

	@Override public View onCreateView(LayoutInflater inflater,ViewGroup container,
		Bundle savedInstanceState)
	{
		View bgView = inflater.inflate(R.layout.camera,container,false);
		mResultImageView = (ImageView)bgView.findViewById(R.id.ResultImageView);
		mActionHandler = new Handler();

		// Starts in preview mode, with no picture and no save pending.
		mState = true;
		mSave = false;
		mShareImage = null;

		Resources res = getResources();
		mWindText = res.getString(R.string.unit_wind);
		mHumidityText = res.getString(R.string.unit_humidity);
		mSkinMargin = (int)res.getDimension(R.dimen.camera_skin_margin);

		// mLocation stays null when no arguments were set.
		Bundle args = getArguments();
		if(args != null)
		{
			mLocation = args.getString(KEY_LOCATION);
		}

		setListener(bgView);

		// The camera view fills the space above the bottom bar. createTextureView and
		// createSurfaceView insert it at index 0, so every skin stays above it.
		RelativeLayout.LayoutParams params =
			new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ABOVE,R.id.BottomLayout);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			createSurfaceView(bgView,params);
		}
		else
		{
			createTextureView(bgView,params);
		}

		mBgView = (RelativeLayout)bgView;
		// Needs mBgView set on the line above and mWeatherDatas already given, because createSkinA
		// reads both.
		setSkin(SKIN_A);

		return bgView;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Dialog dialog = getDialog();
		Window window = dialog.getWindow();
		// Sets the dialog's open and close animation and a transparent window background, so only
		// the inflated layout shows.
		window.getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * The fragment's own handling runs first and removes it; then the listener that
	 * setResultListener gave, if any.
	 */
	@Override public void onDismiss(DialogInterface dialog)
	{
		super.onDismiss(dialog);
		if(mResultListener != null)
		{
			mResultListener.onDismiss(dialog);
		}
	}

	@Override public void onDestroyView()
	{
		super.onDestroyView();
		// Releases only the legacy camera; the camera2 objects close when the TextureView's
		// surface is destroyed.
		recycleCamera();
		if(mShareImage != null)
		{
			mShareImage.recycle();
		}
	}

	@Override public void onResume()
	{
		super.onResume();
		// Restarts the preview thread only when returning to the live preview, not while a result
		// is shown.
		if(mState == true)
		{
			startPreviewThread();
		}
	}

	@Override public void onPause()
	{
		super.onPause();
		stopPreviewThread();
	}

	private void setListener(final View bgView)
	{
		final int skinResIdTable[] =
			new int[] { R.id.Skin1ImageButton,R.id.Skin2ImageButton,R.id.Skin3ImageButton,R.id.Skin4ImageButton };

		int count = skinResIdTable.length;
		mSkinViewTable = new View[count];
		mSkinButtonTable = new ImageButton[count];

		for(int i = 0;i < count;i++)
		{
			ImageButton imageButton = (ImageButton)bgView.findViewById(skinResIdTable[i]);
			// Each tag holds the button's index as a string, which the click handler parses back
			// into the skin number.
			imageButton.setTag("" + i);
			imageButton.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					setSkin(Integer.parseInt(v.getTag().toString()));
				}
			});

			mSkinButtonTable[i] = imageButton;
		}

		final ImageButton shotButton = (ImageButton)bgView.findViewById(R.id.ShotButton);
		shotButton.setOnClickListener(new View.OnClickListener()
		{

			@Override public void onClick(View v)
			{
				// In preview mode the button takes the picture and switches to result mode at
				// once, before the picture is ready; in result mode the same button shares.
				if(mState == true)
				{
					if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
					{
						takePicture();
					}
					else
					{
						capturePicture();
					}
					setBottomLayout(false);
				}
				else
				{
					share();
				}
			}
		});
		mShotButton = shotButton;

		final ImageButton deleteButton = (ImageButton)bgView.findViewById(R.id.DeleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				// Returns to preview mode and drops the picture, recycling it so its memory is
				// freed before the next shot.
				setBottomLayout(true);
				mResultImageView.setImageBitmap(null);
				if(mShareImage != null)
				{
					mShareImage.recycle();
				}
				mShareImage = null;
			}
		});
		mDeleteButton = deleteButton;
		ImageButton saveButton = (ImageButton)bgView.findViewById(R.id.SaveButton);
		saveButton.setOnClickListener(new View.OnClickListener()
		{

			@Override public void onClick(View v)
			{
				// A second save of the same picture only shows a notice; mSave resets when
				// makeShareImage makes a new picture.
				if(mSave == true)
				{
					Toast.makeText(mActivity,R.string.camera_save_overlap,Toast.LENGTH_SHORT).show();
				}
				// Until the picture is ready there is nothing to save, as there is nothing to share.
				else if(mShareImage != null)
				{
					showLoadingDlg();
					// The file is written off the UI thread; the Toast, the dialog and the media
					// scan are posted back through mActionHandler.
					new Thread(new Runnable()
					{

						@Override public void run()
						{
							final File dir =
								Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
							// A time-stamped name keeps each save separate: WC_, then the current
							// milliseconds, then .jpg.
							final File path =
								saveShareImage(dir,FOLDER_NAME,FILE_SAVE_NAME
									+ System.currentTimeMillis() + ".jpg");

							mActionHandler.post(new Runnable()
							{
								private File mPath;

								// Hands the worker's result into the posted Runnable, since path
								// is a local variable of the worker.
								public Runnable setPath(File path)
								{
									mPath = path;
									return this;
								}

								@Override public void run()
								{
									// mPath is null when saveShareImage failed; in that case only
									// the loading dialog is closed.
									if(mPath != null)
									{
										Toast.makeText(
											mActivity,
											mPath.getAbsolutePath() + " "
												+ getResources().getString(R.string.camera_save_message),
											Toast.LENGTH_SHORT).show();
									}
									closeLoadingDlg();
									if(mPath != null)
									{
										finishSave(mPath);
									}
								}
							}.setPath(path));
						}
					}).start();
					// Set on the UI thread right after the thread starts, so a tap while the save
					// runs already counts as a repeat.
					mSave = true;
				}
			}
		});
		mSaveButton = saveButton;

		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event)
			{
				// Back is acted on once, on key release; returning false still leaves the event to
				// the dialog's own handling.
				if(event.getAction() == KeyEvent.ACTION_UP)
				{
					switch(keyCode)
					{
						case KeyEvent.KEYCODE_BACK:
						{
							dismiss();
						}
					}
				}

				return false;
			}
		});
	}

	/**
	 * Marks the chosen button blue and the others gray, and takes every skin view out of the
	 * layout. A skin built before is added back without new params, so it keeps the params from
	 * its first addView; a new skin is built and added by its create method. Either way the active
	 * skin ends up as the last child of mBgView, which makeShareImage and setBottomLayout rely on.
	 * num must be 0 to 3.
	 */
	private void setSkin(int num)
	{
		for(int i = 0,count = mSkinViewTable.length;i < count;i++)
		{
			if(i == num)
			{
				mSkinButtonTable[i].setImageResource(R.drawable.point_blue);
			}
			else
			{
				mSkinButtonTable[i].setImageResource(R.drawable.point_gray);
			}

			mBgView.removeView(mSkinViewTable[i]);
		}

		if(mSkinViewTable[num] == null)
		{
			RelativeLayout.LayoutParams params =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.ABOVE,R.id.BottomLayout);

			switch(num)
			{
				case SKIN_A:
				{
					createSkinA(params);
					break;
				}

				case SKIN_B:
				{
					createSkinB(params);
					break;
				}

				case SKIN_C:
				{
					createSkinC(params);
					break;
				}

				case SKIN_D:
				{
					createSkinD(params);
					break;
				}
			}
		}
		else
		{
			mBgView.addView(mSkinViewTable[num]);
		}

	}

	/**
	 * Skin A shows date-time, location, weather icon, humidity, wind and temperature; a field
	 * stays unset when its data is null. The icon id comes from the current condition code and the
	 * hour, and it is used only when it is non-negative.
	 */
	private void createSkinA(RelativeLayout.LayoutParams params)
	{
		final WeatherDatas datas = mWeatherDatas;
		final int maptype = WeatherDatas.MAP_TYPE_MAIN;
		final int margin = mSkinMargin;

		View view = View.inflate(mActivity,R.layout.camera_skin_a,null);
		view.setPadding(margin,margin,margin,margin);
		mBgView.addView(view,params);

		String str = datas.getDateTime(maptype,"Info","Time");
		if(str != null)
		{
			((TextView)view.findViewById(R.id.DateTimeTextView)).setText(str);
		}

		((TextView)view.findViewById(R.id.LocationTextView)).setText(mLocation);

		int hour = datas.getHour(maptype,"Info","Time");
		int id =
			datas.getImageId(maptype,"Now","code",
				ImageIds.TYPE_OMG_WB_386X326,hour);
		if(id >= 0)
		{
			((ImageView)view.findViewById(R.id.WeatherImageView)).setImageResource(id);
		}

		str = datas.getData(maptype,"Now","n_h");
		if(str != null)
		{
			str += mHumidityText;
			// The range covers only the appended unit: for data "65" and a one-character unit, str
			// has three characters and the range is 2 to 3.
			Utils.setTextForSize(((TextView)view.findViewById(R.id.HumidityTextView)),str,str.length()
				- mHumidityText.length(),str.length(),0.6f);
		}

		String speed = datas.getData(maptype,"Now","n_s");
		if(speed != null)
		{
			str = datas.getData(maptype,"Now","n_d");
			if(str != null)
			{
				// Wind text is direction, then speed, then unit. It is shown only when both
				// direction and speed exist, and only the unit gets the smaller size.
				str += speed;
				str += mWindText;
				Utils.setTextForSize(((TextView)view.findViewById(R.id.WindTextView)),str,str.length()
					- mWindText.length(),str.length(),0.6f);
			}
		}

		str = datas.getTemp(maptype,"Now","n_t");
		if(str != null)
		{
			// length is taken before the unit is added, so the range spans exactly the unit; e.g.
			// "23" plus a two-character unit gives 2 to 4.
			int length = str.length();
			str += datas.getTempUnit();
			Utils.setTextForSize(((TextView)view.findViewById(R.id.TempTextView)),str,length,
				str.length(),0.6f);
		}

		mSkinViewTable[SKIN_A] = view;
	}

	/**
	 * Skin B shows the same fields as skin A plus the rain text from n_rain.
	 */
	private void createSkinB(RelativeLayout.LayoutParams params)
	{
		final WeatherDatas datas = mWeatherDatas;
		final int maptype = WeatherDatas.MAP_TYPE_MAIN;
		final int margin = mSkinMargin;

		View view = View.inflate(mActivity,R.layout.camera_skin_b,null);
		view.setPadding(margin,margin,margin,margin);
		mBgView.addView(view,params);

		String str = datas.getDateTime(maptype,"Info","Time");
		if(str != null)
		{
			((TextView)view.findViewById(R.id.DateTimeTextView)).setText(str);
		}

		((TextView)view.findViewById(R.id.LocationTextView)).setText(mLocation);

		int hour = datas.getHour(maptype,"Info","Time");
		int id =
			datas.getImageId(maptype,"Now","code",
				ImageIds.TYPE_OMG_WB_386X326,hour);
		if(id >= 0)
		{
			((ImageView)view.findViewById(R.id.WeatherImageView)).setImageResource(id);
		}

		str = datas.getData(maptype,"Now","n_h");
		if(str != null)
		{
			str += mHumidityText;
			Utils.setTextForSize(((TextView)view.findViewById(R.id.HumidityTextView)),str,str.length()
				- mHumidityText.length(),str.length(),0.6f);
		}

		String speed = datas.getData(maptype,"Now","n_s");
		if(speed != null)
		{
			str = datas.getData(maptype,"Now","n_d");
			if(str != null)
			{
				str += speed;
				str += mWindText;
				Utils.setTextForSize(((TextView)view.findViewById(R.id.WindTextView)),str,str.length()
					- mWindText.length(),str.length(),0.6f);
			}
		}

		str = datas.getData(maptype,"Now","n_rain");
		if(str != null)
		{
			((TextView)view.findViewById(R.id.RainTextView)).setText(str);
		}

		str = datas.getTemp(maptype,"Now","n_t");
		if(str != null)
		{
			int length = str.length();
			str += datas.getTempUnit();
			Utils.setTextForSize(((TextView)view.findViewById(R.id.TempTextView)),str,length,
				str.length(),0.6f);
		}

		mSkinViewTable[SKIN_B] = view;
	}

	/**
	 * Skin C shows temperature, weather text, location and date-time, with the unit at 0.8 instead
	 * of the 0.6 used by the other skins.
	 */
	private void createSkinC(RelativeLayout.LayoutParams params)
	{
		final WeatherDatas datas = mWeatherDatas;
		final int maptype = WeatherDatas.MAP_TYPE_MAIN;
		final int margin = mSkinMargin;

		View view = View.inflate(mActivity,R.layout.camera_skin_c,null);
		view.setPadding(margin,margin,margin,margin);
		mBgView.addView(view,params);

		String str = datas.getTemp(maptype,"Now","n_t");
		if(str != null)
		{
			int length = str.length();
			str += datas.getTempUnit();
			Utils.setTextForSize(((TextView)view.findViewById(R.id.TempTextView)),str,length,
				str.length(),0.8f);
		}

		str = datas.getData(maptype,"Now","wea");
		if(str != null)
		{
			((TextView)view.findViewById(R.id.WeatherTextView)).setText(str);
		}

		((TextView)view.findViewById(R.id.LocationTextView)).setText(mLocation);

		str = datas.getDateTime(maptype,"Info","Time");
		if(str != null)
		{
			((TextView)view.findViewById(R.id.DateTimeTextView)).setText(str);
		}

		mSkinViewTable[SKIN_C] = view;
	}

	/**
	 * Skin D shows icon, weather text, temperature, date-time and location; unlike the other skins
	 * it gets no padding.
	 */
	private void createSkinD(RelativeLayout.LayoutParams params)
	{
		final WeatherDatas datas = mWeatherDatas;
		final int maptype = WeatherDatas.MAP_TYPE_MAIN;

		View view = View.inflate(mActivity,R.layout.camera_skin_d,null);
		mBgView.addView(view,params);

		int hour = datas.getHour(maptype,"Info","Time");
		int id =
			datas.getImageId(maptype,"Now","code",
				ImageIds.TYPE_OMG_WB_386X326,hour);
		if(id >= 0)
		{
			((ImageView)view.findViewById(R.id.WeatherImageView)).setImageResource(id);
		}

		String str = datas.getData(maptype,"Now","wea");
		if(str != null)
		{
			((TextView)view.findViewById(R.id.WeatherTextView)).setText(str);
		}

		str = datas.getTemp(maptype,"Now","n_t");
		if(str != null)
		{
			int length = str.length();
			str += datas.getTempUnit();
			Utils.setTextForSize(((TextView)view.findViewById(R.id.TempTextView)),str,length,
				str.length(),0.6f);
		}

		str = datas.getDateTime(maptype,"Info","Time");
		if(str != null)
		{
			((TextView)view.findViewById(R.id.DateTimeTextView)).setText(str);
		}

		((TextView)view.findViewById(R.id.LocationTextView)).setText(mLocation);

		mSkinViewTable[SKIN_D] = view;
	}

	public void setResultListener(DialogInterface.OnDismissListener listener)
	{
		mResultListener = listener;
	}

	/**
	 * Must be given before onCreateView, because the first skin is built there from this data;
	 * every skin built later reads it too.
	 */
	public void setWeatherDatas(WeatherDatas data)
	{
		mWeatherDatas = data;
	}

	private void showLoadingDlg()
	{
		// Calls made while a loading dialog is already showing do nothing.
		if(mLoadingDlg == null)
		{
			mLoadingDlg =
				ProgressDialog.show(mActivity,"",getResources()
					.getString(R.string.camera_loading),true);
		}
	}

	private void closeLoadingDlg()
	{
		if(mLoadingDlg != null)
		{
			mLoadingDlg.dismiss();
			mLoadingDlg = null;
		}
	}

	/**
	 * The TextureView drives the camera2 lifetime: the camera opens when its surface is ready and
	 * closes when the surface is destroyed.
	 */
	private void createTextureView(final View bgView,final RelativeLayout.LayoutParams params)
	{
		final TextureView textureView = new TextureView(mActivity);
		((RelativeLayout)bgView).addView(textureView,0,params);
		mTextureView = textureView;
		mCameraManager = (CameraManager)mActivity.getSystemService(Context.CAMERA_SERVICE);

		textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
		{

			@Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface,int width,int height)
			{
			}

			@Override public void onSurfaceTextureUpdated(SurfaceTexture surface)
			{
			}

			@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
			{
				closeCamera();
				return false;
			}

			@Override public void onSurfaceTextureAvailable(SurfaceTexture surface,int width,
				int height)
			{
				openCamera();
			}
		});
	}

	/**
	 * Legacy path: the camera opens and the preview starts in surfaceChanged, and recycleCamera
	 * releases it rather than surfaceDestroyed.
	 */
	private void createSurfaceView(final View bgView,final RelativeLayout.LayoutParams params)
	{
		SurfaceView surfaceView = new SurfaceView(mActivity);
		((RelativeLayout)bgView).addView(surfaceView,0,params);
		mSurfaceView = surfaceView;
		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(new SurfaceHolder.Callback()
		{
			@Override public void surfaceCreated(SurfaceHolder holder)
			{
			}

			@Override public void surfaceChanged(SurfaceHolder holder,int format,int width,
				int height)
			{
				try
				{

					// The legacy camera opens in the first surfaceChanged, with flash set to auto.
					// Each change, also when the surface comes back after a picture, sets the
					// surface and starts the preview.
					if(mCamera == null)
					{
						mCamera = Camera.open(getBackCameraId());
					}
					Camera.Parameters params = mCamera.getParameters();
					params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
					mCamera.setParameters(params);
					mCamera.setPreviewDisplay(holder);
					mCamera.startPreview();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}

			@Override public void surfaceDestroyed(SurfaceHolder holder)
			{
			}
		});
	}

	/**
	 * Uses the first back-facing camera in the id list and stops there; when none faces back,
	 * nothing opens and capturePicture stays a no-op. Its ImageReader holds one JPEG at a time and
	 * passes each still to makeShareImage. The device callback then builds the session from
	 * mPreviewSize and this reader.
	 */
	private void openCamera()
	{
		try
		{
			String[] cameraIds = mCameraManager.getCameraIdList();
			for(int i = 0;i < cameraIds.length;i++)
			{
				String cameraId = cameraIds[i];
				CameraCharacteristics chars = mCameraManager.getCameraCharacteristics(cameraId);
				// LENS_FACING comes back as an Integer and is unboxed for the comparison.
				if(chars.get(CameraCharacteristics.LENS_FACING)
					!= CameraCharacteristics.LENS_FACING_BACK)
				{
					continue;
				}
				StreamConfigurationMap map =
					chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				// the first output size listed is taken for the preview and for the stills
				mPreviewSize = map.getOutputSizes(SurfaceTexture.class)[0];

				final Size size = map.getOutputSizes(ImageFormat.JPEG)[0];
				ImageReader imageReader =
					ImageReader.newInstance(size.getWidth(),size.getHeight(),ImageFormat.JPEG,1);
				imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener()
				{
					@Override public void onImageAvailable(ImageReader reader)
					{
						// Copies the JPEG bytes out of the single plane, so the image can be
						// closed before the slower decoding starts.
						Image image = reader.acquireLatestImage();
						ByteBuffer buffer = image.getPlanes()[0].getBuffer();
						byte[] data = new byte[buffer.capacity()];
						buffer.get(data);
						// The reader holds one image, so it is closed before the next picture.
						image.close();
						makeShareImage(data);
					}
				},mPictureHandler);
				mImageReader = imageReader;

				mCameraManager.openCamera(cameraId,mCameraStateCallback,null);
				break;
			}
		}
		catch(CameraAccessException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Closes the session, then the device, then the reader, and nulls each one, so a later
	 * capturePicture sees no session and returns.
	 */
	private void closeCamera()
	{
		if(mCaptureSession != null)
		{
			mCaptureSession.close();
			mCaptureSession = null;
		}
		if(mCameraDevice != null)
		{
			mCameraDevice.close();
			mCameraDevice = null;
		}
		if(mImageReader != null)
		{
			mImageReader.close();
			mImageReader = null;
		}

	}

	/**
	 * Starts or restarts the repeating preview with auto control; its callbacks go to the preview
	 * thread's handler.
	 */
	private void setPreview(CameraCaptureSession session)
	{
		mPreviewBuilder.set(CaptureRequest.CONTROL_MODE,CaptureRequest.CONTROL_MODE_AUTO);

		try
		{
			session.setRepeatingRequest(mPreviewBuilder.build(),null,mPreviewHandler);
		}
		catch(CameraAccessException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the thread already exists.
	 */
	private void startPreviewThread()
	{
		if(mPreviewThread == null)
		{
			mPreviewThread = new HandlerThread("CameraBackground");
			mPreviewThread.start();
			mPreviewHandler = new Handler(mPreviewThread.getLooper());
		}
	}

	/**
	 * quitSafely lets already queued messages run, and join waits until the thread has ended
	 * before the fields are cleared.
	 */
	private void stopPreviewThread()
	{
		if(mPreviewThread != null)
		{
			mPreviewThread.quitSafely();
			try
			{
				mPreviewThread.join();
				mPreviewThread = null;
				mPreviewHandler = null;
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pauses the repeating preview, sends one still request to the ImageReader surface and, once
	 * it completes, shows the loading dialog and resumes the preview. The JPEG itself arrives
	 * through the reader's listener, which leads to makeShareImage; that step closes the dialog.
	 */
	private void capturePicture()
	{
		// Until a camera is open (none at the back, or not yet) there is nothing to capture.
		if(mCaptureSession == null)
		{
			return;
		}
		try
		{
			CaptureRequest.Builder builder =
				mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			builder.addTarget(mImageReader.getSurface());
			builder.set(CaptureRequest.CONTROL_MODE,CaptureRequest.CONTROL_MODE_AUTO);
			mCaptureSession.stopRepeating();
			mCaptureSession.capture(builder.build(),new CameraCaptureSession.CaptureCallback()
			{
				@Override
				public void onCaptureCompleted(CameraCaptureSession session,
					CaptureRequest request,TotalCaptureResult result)
				{
					showLoadingDlg();
					setPreview(session);
				}
			},null);
		}
		catch(CameraAccessException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns the index of the first back-facing legacy camera, or 0 when none faces back.
	 */
	@SuppressWarnings("deprecation") private int getBackCameraId()
	{
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		for(int i = 0,count = Camera.getNumberOfCameras();i < count;i++)
		{
			Camera.getCameraInfo(i,cameraInfo);
			if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				return i;
			}
		}
		return 0;
	}

	@SuppressWarnings("deprecation") private void takePicture()
	{
		// Passes only the JPEG callback, with no shutter or raw callback.
		mCamera.takePicture(null,null,mPictureListener);
	}

	@SuppressWarnings("deprecation") private void recycleCamera()
	{
		if(mCamera != null)
		{
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	private void makeShareImage(final byte[] data)
	{
		// The overlay is taken as the last child of mBgView because setSkin always adds the active
		// skin view last. The camera view is inserted at index 0, so it never ends up in that slot.
		// The view is read here on the UI thread, and the thread draws and recycles its own copy of
		// the view's drawing cache.
		View target = mBgView.getChildAt(mBgView.getChildCount() - 1);
		target.setDrawingCacheEnabled(true);
		Bitmap cache = target.getDrawingCache();
		final Bitmap bitmap = cache.copy(cache.getConfig(),false);
		new Thread(new Runnable()
		{

			private byte[] mData;

			public Runnable setData(byte[] data)
			{
				mData = data;
				return this;
			}

			@Override public void run()
			{
				Bitmap cameraImageBitmap = null;
				try
				{
					cameraImageBitmap = BitmapFactory.decodeByteArray(mData,0,mData.length);
				}
				catch(OutOfMemoryError e)
				{
					// After an out-of-memory decode, retries at half the width and half the
					// height, which is a quarter of the pixels.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 2;
					cameraImageBitmap = BitmapFactory.decodeByteArray(mData,0,mData.length,options);
				}

				if(cameraImageBitmap != null)
				{
					// Width and height are swapped because the next step rotates by 90 degrees:
					// for a 1080x1600 overlay the photo is scaled to 1600x1080 and becomes
					// 1080x1600 after the rotation.
					cameraImageBitmap =
						Bitmap.createScaledBitmap(cameraImageBitmap,bitmap.getHeight(),
							bitmap.getWidth(),false);

					Matrix matrix = new Matrix();
					matrix.setRotate(90);
					cameraImageBitmap =
						Bitmap.createBitmap(cameraImageBitmap,0,0,cameraImageBitmap.getWidth(),
							cameraImageBitmap.getHeight(),matrix,false);

					// RGB_565 has no alpha; the photo covers the whole canvas first, so nothing
					// shows through.
					Bitmap shareImage =
						Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(),
							Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(shareImage);
					// The photo already has the canvas size, so the source height, aspect times
					// width, is about its full height: 1600/1080 times 1080 gives 1600, give or
					// take float rounding. The whole photo therefore maps onto the whole canvas.
					float imageAspect = (float)shareImage.getHeight() / shareImage.getWidth();

					canvas.drawBitmap(cameraImageBitmap,new Rect(0,0,cameraImageBitmap.getWidth(),
						(int)(imageAspect * cameraImageBitmap.getWidth())),new Rect(0,0,shareImage
						.getWidth(),shareImage.getHeight()),null);
					cameraImageBitmap.recycle();

					// The overlay copy is drawn last, on top of the photo, and then recycled
					// because only this thread uses it.
					canvas.drawBitmap(bitmap,0,0,null);
					bitmap.recycle();

					// Set on the worker thread; the posted Runnable then shows the picture on the
					// UI thread and closes the loading dialog.
					mShareImage = shareImage;
					mSave = false;
					mActionHandler.post(new Runnable()
					{
						@Override public void run()
						{
							mResultImageView.setImageBitmap(mShareImage);
							closeLoadingDlg();
						}
					});
				}
			}
		}.setData(data)).start();
	}

	/**
	 * true switches to preview mode: shoot icon, camera view and skin shown, result hidden. false
	 * switches to result mode: share icon, delete, save and result shown, camera view and skin
	 * hidden. The skin is found as the last child of mBgView.
	 */
	private void setBottomLayout(boolean state)
	{
		if(state == true)
		{
			mShotButton.setImageResource(R.drawable.btn_camera_shoot);
			mDeleteButton.setVisibility(View.GONE);
			mSaveButton.setVisibility(View.GONE);
			mResultImageView.setVisibility(View.GONE);
			if(mTextureView != null)
			{
				mTextureView.setVisibility(View.VISIBLE);
			}
			if(mSurfaceView != null)
			{
				mSurfaceView.setVisibility(View.VISIBLE);
			}
			mBgView.getChildAt(mBgView.getChildCount() - 1).setVisibility(View.VISIBLE);
		}
		else
		{
			mShotButton.setImageResource(R.drawable.btn_camera_share);
			mDeleteButton.setVisibility(View.VISIBLE);
			mSaveButton.setVisibility(View.VISIBLE);
			mResultImageView.setVisibility(View.VISIBLE);
			if(mTextureView != null)
			{
				mTextureView.setVisibility(View.GONE);
			}
			if(mSurfaceView != null)
			{
				mSurfaceView.setVisibility(View.GONE);
			}
			mBgView.getChildAt(mBgView.getChildCount() - 1).setVisibility(View.GONE);
		}

		mState = state;
	}

	/**
	 * Writes mShareImage as a JPEG at quality 100 to dir, or to dir/folderName when a folder is
	 * given; only that one folder level is created. The bitmap is compressed into memory first and
	 * then written in one call. Returns the file, or null when opening or writing fails.
	 */
	private File saveShareImage(File dir,String folderName,String fileName)
	{
		try
		{
			File file;
			if(folderName == null)
			{
				file = new File(dir,fileName);
			}
			else
			{
				File folder = new File(dir,folderName);
				folder.mkdir();
				file = new File(folder,fileName);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			mShareImage.compress(Bitmap.CompressFormat.JPEG,100,baos);

			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = baos.toByteArray();
			try
			{
				fos.write(buffer,0,buffer.length);
			}
			finally
			{
				fos.close();
			}
			return file;
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Makes the new file visible to the media store: on KitKat and up only that file is scanned;
	 * older versions get a media-mounted broadcast for the whole pictures directory.
	 */
	private void finishSave(File path)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(path);
			intent.setData(uri);
			mActivity.sendBroadcast(intent);
		}
		else
		{
			mActivity
				.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://"
					+ Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))));
		}
	}

	/**
	 * Writes the picture to the app's own external pictures folder under one fixed name,
	 * overwritten on each share, and offers it to other apps through a chooser as a file URI. Does
	 * nothing when there is no picture or when the write fails.
	 */
	private void share()
	{
		if(mShareImage != null)
		{
			final File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			final File path = saveShareImage(dir,null,FILE_NAME);
			if(path != null)
			{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://" + path.getAbsolutePath()));
				intent.setType("image/jpg");
				startActivity(Intent.createChooser(intent,getResources()
					.getString(R.string.travel_result_share)));
			}
		}
	}
}
