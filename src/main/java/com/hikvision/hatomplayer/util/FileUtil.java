/*
 * Saves camera snapshots and thumbnails as JPEG files and builds timestamped file names.
 * createPictureFile writes the JPEGData bytes as they are. createThumbnailFile decodes them,
 * downsamples and scales to a fixed size, then re-encodes. Both go through createNewFile, and each
 * deletes its file if writing fails. getExternalAppFilesPath needs init to have stored the
 * Application first.
 */
package com.hikvision.hatomplayer.util;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.hikvision.hatomplayer.core.JPEGData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

public final class FileUtil {
	private static final String TAG = "PlayerFileUtils";

	public static final String PICTURE_FORMAT_NAME = ".jpg";
	public static final String VIDEO_FORMAT_NAME = ".mp4";
	private static final int PICTURE_QUALITY = 100;

	// 缩略图的宽和高
	private static final int THUMBNAIL_WIDTH = 22 * 4;
	/**
	 * 88 by 72 pixels; their product, 6336, is the divisor used for the downsampling factor.
	 */
	private static final int THUMBNAIL_HEIGHT = 18 * 4;

	/**
	 * Set once by init and read only by getExternalAppFilesPath.
	 */
	private static Application mAppContext;

	/**
	 * 初始化工具类
	 *
	 * @param application 上下文
	 */
	public static void init(final Application application) {
		FileUtil.mAppContext = application;
	}

	/** 这是一个工具类，禁止实例化 */
	private FileUtil() {
		throw new UnsupportedOperationException("u can't instantiate me...");
	}

	/**
	 * 判断文件是否存在
	 *
	 * @param filePath 文件路径
	 * @return 文件存在返回{@code true}，反之则反
	 */
	public static boolean isFileExists(final String filePath) {
		final File file = getFileByPath(filePath);
		return file != null && file.exists();
	}

	/**
	 * 根据文件路径获取文件
	 *
	 * @param filePath 文件路径
	 * @return 文件
	 */
	public static File getFileByPath(final String filePath) {
		return isSpace(filePath) ? null : new File(filePath);
	}

	/**
	 * 判断字符串是否为 null 或全为空白字符
	 *
	 * @param s 待校验字符串
	 * @return {@code true}: null 或全空白字符<br> {@code false}: 不为 null 且不全空白字符
	 */
	private static boolean isSpace(final String s) {
		// A null or all-whitespace path counts as absent, so getFileByPath returns null and the
		// callers return false.
		if (s == null) {
			return true;
		}
		for (int i = 0, len = s.length(); i < len; ++i) {
			if (!Character.isWhitespace(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 删除文件
	 *
	 * @param srcFilePath 文件路径
	 * @return 文件不存在或被删除返回{@code true}，反之则反
	 */
	public static boolean deleteFile(final String srcFilePath) {
		return deleteFile(getFileByPath(srcFilePath));
	}

	/**
	 * 删除文件
	 *
	 * @param file 文件
	 * @return 文件不存在或被删除返回{@code true}，反之则反
	 */
	public static boolean deleteFile(final File file) {
		// True for null-safe cases only when the file is absent or is a regular file that was
		// deleted; a directory or a null file gives false.
		return file != null && (!file.exists() || file.isFile() && file.delete());
	}

	/**
	 * 获取应用外部私有文件存储目录
	 *
	 * @return 应用外部私有文件存储目录
	 */
	public static String getExternalAppFilesPath() {
		Util.checkNotNull(mAppContext, "you should do HatomPlayerSDK init first");
		// Returns an empty string when external storage is not mounted or getExternalFilesDir
		// gives null.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return "";
		return getAbsolutePath(mAppContext.getExternalFilesDir(null));
	}

	private static String getAbsolutePath(final File file) {
		if (file == null) return "";
		return file.getAbsolutePath();
	}

	/**
	 * Parent directories are not created, and an existing file is returned as is, so the
	 * FileOutputStream that follows truncates it. The boolean from createNewFile is ignored; only
	 * an IOException yields null.
	 */
	public static File createNewFile(String pathName) {
		if (TextUtils.isEmpty(pathName)) {
			Log.e(TAG, "createNewFile fail! filePath is empty");
			return null;
		}
		File file = new File(pathName);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static boolean createPictureFile(String filePath, JPEGData data) {
		if (data == null || TextUtils.isEmpty(filePath)) {
			return false;
		}
		File pictureFile = createNewFile(filePath);
		if (pictureFile == null) {
			return false;
		}
		try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
			// Writes only the first mJpegSize bytes, since the buffer may be larger than the
			// image.
			fos.write(data.mJpegBuffer, 0, data.mJpegSize);
			fos.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			pictureFile.delete();
			return false;
		}

	}

	private static Bitmap createThumbnailBitmap(byte[] data, int size, int width, int height) {
		if (!isImageDataValid(data, size, width, height)) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// 通过下采样使位图尺寸接近缩略图尺寸
		int imageScale = (int) Math.abs(Math.sqrt(width * height / (THUMBNAIL_WIDTH * THUMBNAIL_HEIGHT)) - 0.5);
		// Divides the pixel count by 6336 in integer arithmetic. For 1920×1080 that gives 327, and
		// sqrt(327) − 0.5 ≈ 17.58, so the factor is 17. Images smaller than 6336 pixels give 0.
		options.inSampleSize = imageScale;
		Bitmap thumbnail = BitmapFactory.decodeByteArray(data, 0, size, options);
		if (thumbnail == null) {
			return null;
		}
		// The final size is always 88×72, whatever the decoded aspect ratio.
		return Bitmap.createScaledBitmap(thumbnail, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, true);
	}

	public static boolean createThumbnailFile(String filePath, JPEGData data) {
		if (TextUtils.isEmpty(filePath) || data == null) {
			Log.e(TAG, "createThumbnailFile fail! filePath or data is empty");
			return false;
		}
		Bitmap thumbnail = createThumbnailBitmap(data.mJpegBuffer, data.mJpegSize, data.mOriginalWidth, data.mOriginalHeight);
		if (thumbnail == null) {
			return false;
		}
		return createThumbnailFile(thumbnail, filePath);
	}

	private static boolean createThumbnailFile(Bitmap bitmap, String filePath) {
		if (bitmap == null) {
			return false;
		}
		File file = createNewFile(filePath);
		if (file == null) {
			return false;
		}
		try (FileOutputStream fos = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, PICTURE_QUALITY, fos);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
			return false;
		}
		return true;
	}

	private static boolean isImageDataValid(byte[] image, int size, int pictureWidth, int pictureHeight) {
		// Checks only for null and zero; negative sizes pass.
		return image != null && size != 0 && pictureWidth != 0 && pictureHeight != 0;
	}

	public static String getFileName(String prefix) {
		Calendar cal = Calendar.getInstance();
		StringBuilder name = new StringBuilder();
		name.append(prefix).append("_");
		// Appends a 17-digit timestamp after the prefix and an underscore, with year, month, day,
		// hour, minute, second and milliseconds zero-padded. The month gets +1 because
		// Calendar.MONTH counts from 0, and the fixed locale keeps the digits independent of the
		// device locale.
		name.append(String.format(Locale.CHINA, "%04d%02d%02d%02d%02d%02d%03d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
				cal.get(Calendar.SECOND), cal.get(Calendar.MILLISECOND)));
		return name.toString();
	}

}
