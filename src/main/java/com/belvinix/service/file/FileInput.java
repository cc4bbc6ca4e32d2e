package com.belvinix.service.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 读取本地文件 (选取的照片或录好的视频) 的输入流。
 */
public class FileInput extends FileInputStream {

	public FileInput(File file) throws FileNotFoundException {
		super(file);
	}

}
