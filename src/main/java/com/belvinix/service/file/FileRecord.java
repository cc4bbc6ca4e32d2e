/*
 * Serializable value with a length that may be null; sums skip null lengths.
 */
package com.belvinix.service.file;

import java.io.Serializable;

public class FileRecord<T> implements Serializable {

	public T value;

	public Long length;

}
