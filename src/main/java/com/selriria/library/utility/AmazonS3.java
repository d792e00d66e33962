/*
 * Declares an empty public class with no fields or methods.
 */
package com.selriria.library.utility;

public class AmazonS3 {
}
