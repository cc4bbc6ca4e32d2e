package com.belvinix.service.file;

import android.content.Context;

import com.belvinix.recorder.DownloadListener;
import com.belvinix.util.CommonUtils;
import com.belvinix.util.Md5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * 文件缓存: downloaded files, cached responses and saved objects under the app's cache directory
 * (the external one while an SD card is mounted). A key is stored under the MD5 of the key, in the
 * sub-directory dir, or in the default one for null.
 */
public class FileCache {

	protected Context context;

	public FileCache(Context context) {
		this.context = context;
	}

	/** 缓存目录的路径, 以分隔符结尾 */
	public String getDirectory(String dir) {
		File root = StorageUtils.hasSdCard() ? context.getExternalCacheDir() : null;
		if (root == null) {
			root = context.getCacheDir();
		}
		File directory = new File(root, dir == null ? "files" : dir);
		directory.mkdirs();
		return directory.getAbsolutePath() + File.separator;
	}

	protected File getFile(String key, String dir) {
		return new File(getDirectory(dir), Md5Util.md5(key));
	}

	/** 已缓存文件的本地路径, 没有时为 null */
	public String getCachedFile(String key, String dir) {
		File file = getFile(key, dir);
		return file.isFile() ? file.getAbsolutePath() : null;
	}

	/** 打开已缓存的文件, 没有时为 null; callback 不为 null 时把流交给它 */
	public InputStream openStream(String key, StreamCallback callback, String dir) {
		InputStream in;
		try {
			in = new FileInputStream(getFile(key, dir));
		} catch (FileNotFoundException e) {
			return null;
		}
		if (callback != null) {
			callback.handleStream(key, in);
		}
		return in;
	}

	/** 读回 write 保存的文本 (如接口的响应), 没有时为 null */
	public InputStream read(String key, String dir) {
		return openStream(key, null, dir);
	}

	/** 保存文本 (如接口的响应), 用 read 读回 */
	public void write(String data, String key, String dir) throws IOException {
		OutputStream out = new FileOutputStream(getFile(key, dir));
		try {
			out.write(data.getBytes("UTF-8"));
		} finally {
			CommonUtils.closeQuietly(out);
		}
	}

	/** 读回 writeObject 保存的对象, 没有或读不出时为 null */
	public Object readObject(String key, String dir) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(getFile(key, dir)));
			return in.readObject();
		} catch (Exception e) {
			return null;
		} finally {
			CommonUtils.closeQuietly(in);
		}
	}

	public void writeObject(Object data, String key, String dir) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(key, dir)));
		try {
			out.writeObject(data);
		} finally {
			CommonUtils.closeQuietly(out);
		}
	}

	public void deleteFile(String key, String dir) {
		getFile(key, dir).delete();
	}

	/** 删除目录下的所有文件 (子目录不动) */
	public void clear(String dir) {
		File[] files = new File(getDirectory(dir)).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Saves a download of the given length (-1 if unknown) under key: it is written to a temporary
	 * file first, so that getCachedFile never finds a partial file, then the listener gets the
	 * path.
	 */
	public void save(long size, InputStream in, String key, String dir, DownloadListener listener)
			throws IOException {
		File file = getFile(key, dir);
		File temp = new File(file.getPath() + ".tmp");
		OutputStream out = new FileOutputStream(temp);
		try {
			byte[] buffer = new byte[8192];
			long saved = 0;
			int percent = -1;
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
				saved += n;
				if (size > 0 && (int) (saved * 100 / size) != percent) {
					percent = (int) (saved * 100 / size);
					listener.onProgress(percent);
				}
			}
		} catch (IOException e) {
			temp.delete();
			throw e;
		} finally {
			CommonUtils.closeQuietly(out);
			CommonUtils.closeQuietly(in);
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("cannot save " + file);
		}
		listener.onSaved(file.getAbsolutePath());
	}

}
