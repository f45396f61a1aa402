/*
 * Zip entry built from a name alone, with standard java.util.zip behaviour.
 */
package com.ralreto.zip;

public class ZipEntry extends java.util.zip.ZipEntry {
	public ZipEntry(String name) {
		super(name);
	}
}
