/*
 * Serializable snapshot of the cache record list and its total length.
 */
package com.belvinix.service.file;

import java.io.Serializable;
import java.util.List;

public class FileCacheInfo implements Serializable {

	public long savedTotal;

	public List<FileRecord<String>> records;

}
