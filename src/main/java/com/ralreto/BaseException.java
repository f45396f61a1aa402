/*
 * Checked exception type that adds no fields or behaviour beyond Exception.
 */
package com.ralreto;

public class BaseException extends  Exception {
}
