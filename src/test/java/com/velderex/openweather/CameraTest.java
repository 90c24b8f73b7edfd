package com.velderex.openweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.Size;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/** The camera dialog (job 8), with Robolectric's camera2 shadows as a phone's back camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { CameraTest.JpegImageReader.class, CameraTest.LooperCameraDevice.class })
public class CameraTest {
	/** The camera's picture: a plain green landscape JPEG, as a back camera's sensor gives it. */
	private static final int PHOTO = Color.rgb(40, 160, 60);

	/**
	 * Stand-in for the camera's JPEG output: Robolectric's ImageReader takes no JPEG buffer from a
	 * producer, so the host hands the reader its picture with {@link #deliver}, and the reader calls
	 * its listener as a reader does when the camera has filled a buffer. As a reader does, it hands
	 * out no more than its maxImages images until they are closed.
	 */
	@Implements(ImageReader.class)
	public static class JpegImageReader {
		static JpegImageReader last;
		@RealObject
		ImageReader reader;
		private ImageReader.OnImageAvailableListener listener;
		private Handler handler;
		private byte[] picture;
		private int acquired;

		@Implementation
		protected Surface nativeGetSurface() {
			last = this;
			return new Surface();
		}

		@Implementation
		protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
			this.listener = listener;
			this.handler = handler != null ? handler : new Handler(Looper.myLooper());
		}

		void deliver(byte[] jpeg) {
			picture = jpeg;
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onImageAvailable(reader);
				}
			});
		}

		@Implementation
		protected Image acquireLatestImage() {
			if (acquired == reader.getMaxImages()) {
				throw new IllegalStateException("maxImages (" + acquired + ") has already been acquired, call #close before acquiring more.");
			}
			acquired++;
			final ByteBuffer buffer = ByteBuffer.wrap(picture);
			final Image.Plane plane = new Image.Plane() {
				@Override
				public int getRowStride() {
					return 0;
				}

				@Override
				public int getPixelStride() {
					return 0;
				}

				@Override
				public ByteBuffer getBuffer() {
					return buffer;
				}
			};
			return new Image() {
				@Override
				public int getFormat() {
					return ImageFormat.JPEG;
				}

				@Override
				public int getWidth() {
					return reader.getWidth();
				}

				@Override
				public int getHeight() {
					return reader.getHeight();
				}

				@Override
				public long getTimestamp() {
					return 0;
				}

				@Override
				public int getTransform() {
					return 0;
				}

				@Override
				public int getScalingMode() {
					return 0;
				}

				@Override
				public Plane[] getPlanes() {
					return new Plane[] { plane };
				}

				@Override
				public void close() {
					acquired--;
				}
			};
		}
	}

	/**
	 * Robolectric's camera device posts the session's callback to the handler given; the framework
	 * takes a null handler as the caller's looper, and so does this. {@link #open} holds the devices
	 * in use (a session made and the device not closed).
	 */
	@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
	public static class LooperCameraDevice extends ShadowCameraDeviceImpl {
		static final Set<LooperCameraDevice> open = new HashSet<>();

		@Implementation
		@Override
		protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler) throws CameraAccessException {
			open.add(this);
			super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
		}

		@Implementation
		@Override
		protected void close() {
			open.remove(this);
			super.close();
		}
	}

	@Test
	public void shotIsSavedWithTheSkinsWeatherAndShared() throws Exception {
		// A phone with two back cameras: the dialog opens one of them.
		addBackCamera("0");
		addBackCamera("1");
		// A thread of the app that dies of an exception ends the app on a phone.
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		// The phone knows where it is: if the fix comes after the app's 10 s fallback, that is read.
		Location known = new Location(LocationManager.GPS_PROVIDER);
		known.setLatitude(AppHarness.SEOUL_LAT);
		known.setLongitude(AppHarness.SEOUL_LNG);
		shadowOf(AppHarness.locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, known);
		MainActivity activity = AppHarness.startMain(AppHarness.SEOUL_LAT, AppHarness.SEOUL_LNG).get();
		activity.findViewById(R.id.CameraButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Camera");
		ViewGroup root = (ViewGroup) dialog.getView();
		// A tap on the shutter before the camera is open takes no picture; delete goes back.
		root.findViewById(R.id.ShotButton).performClick();
		root.findViewById(R.id.DeleteButton).performClick();
		showPreview((TextureView) root.getChildAt(0));
		assertEquals(1, LooperCameraDevice.open.size());
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "OpenWeather");

		// Skin C: the place's weather and address, big temperature in the middle.
		root.findViewById(R.id.Skin3ImageButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View skinC = root.getChildAt(root.getChildCount() - 1);
		assertEquals(activity.getWeatherDatas().getData(0, "Now", "wea"), AppHarness.text(skinC, R.id.WeatherTextView));
		assertEquals("서울특별시 종로구 청운효자동", AppHarness.text(skinC, R.id.LocationTextView));
		Rect tempC = bounds(skinC.findViewById(R.id.TempTextView), skinC);
		// Save is tapped at once after the shutter too, before the picture is ready.
		Bitmap shotC = shootAndSave(root, true);
		Thread.setDefaultUncaughtExceptionHandler(host);
		assertNull(crash[0]);
		assertEquals(skinC.getWidth(), shotC.getWidth());
		assertEquals(skinC.getHeight(), shotC.getHeight());
		assertTrue(isPhoto(shotC, 0, 0) && isPhoto(shotC, shotC.getWidth() - 1, shotC.getHeight() - 1));
		assertFalse(allPhoto(shotC, tempC));

		// A second tap on save writes nothing more.
		root.findViewById(R.id.SaveButton).performClick();
		assertEquals(activity.getString(R.string.camera_save_overlap), ShadowToast.getTextOfLatestToast());

		// Delete, switch to skin D (a card at the top right) and shoot again.
		root.findViewById(R.id.DeleteButton).performClick();
		root.findViewById(R.id.Skin4ImageButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View skinD = root.getChildAt(root.getChildCount() - 1);
		Rect iconD = bounds(skinD.findViewById(R.id.WeatherImageView), skinD);
		Bitmap shotD = shootAndSave(root, false);
		assertTrue(allPhoto(shotC, iconD));
		assertFalse(allPhoto(shotD, iconD));
		assertEquals(2, dir.list().length);

		// The shot button now shares the picture.
		root.findViewById(R.id.ShotButton).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(shotD.getWidth(), decode(new File(stream.getPath())).getWidth());

		// Back closes the camera, and the button opens it again.
		dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("Camera"));
		activity.findViewById(R.id.CameraButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("Camera"));
		assertTrue(LooperCameraDevice.open.isEmpty());
	}

	private static void addBackCamera(String id) {
		CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(chars).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
				.addOutputSize(new Size(640, 480)).addOutputSize(0x21 /* BLOB: JPEG */, new Size(640, 480)).build());
		CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		shadowOf(manager).addCamera(id, chars);
	}

	/** What the host does at the preview's first draw: gives it a texture and tells its listener. */
	private static void showPreview(TextureView preview) {
		SurfaceTexture texture = new SurfaceTexture(false);
		preview.setSurfaceTexture(texture);
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Shoots (the camera delivering its JPEG), saves, and reads back the saved picture; with early,
	 * save is also tapped before the picture is ready.
	 */
	private static Bitmap shootAndSave(View root, boolean early) throws IOException {
		root.findViewById(R.id.ShotButton).performClick();
		if (early) {
			root.findViewById(R.id.SaveButton).performClick();
		}
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(PHOTO);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		JpegImageReader.last.deliver(jpeg.toByteArray());
		final ImageView result = (ImageView) root.findViewById(R.id.ResultImageView);
		assertTrue(AppHarness.idleUntil(() -> result.getDrawable() != null && ((BitmapDrawable) result.getDrawable()).getBitmap() != null, 10000));
		ShadowToast.reset();
		root.findViewById(R.id.SaveButton).performClick();
		assertTrue(AppHarness.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
		String toast = ShadowToast.getTextOfLatestToast();
		Bitmap saved = decode(new File(toast.substring(0, toast.indexOf(' '))));
		assertNotNull(toast, saved);
		return saved;
	}

	private static Bitmap decode(File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private static Rect bounds(View view, View skin) {
		Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
		for (View v = view; v != skin; v = (View) v.getParent()) {
			rect.offset(v.getLeft(), v.getTop());
		}
		return rect;
	}

	private static boolean isPhoto(Bitmap bitmap, int x, int y) {
		int c = bitmap.getPixel(x, y);
		return Math.abs(Color.red(c) - Color.red(PHOTO)) <= 16 && Math.abs(Color.green(c) - Color.green(PHOTO)) <= 16
				&& Math.abs(Color.blue(c) - Color.blue(PHOTO)) <= 16;
	}

	private static boolean allPhoto(Bitmap bitmap, Rect rect) {
		for (int y = rect.top; y < rect.bottom; y++) {
			for (int x = rect.left; x < rect.right; x++) {
				if (!isPhoto(bitmap, x, y)) {
					return false;
				}
			}
		}
		return true;
	}
}
