/*
 * Declares an empty class with no fields or methods.
 */
package com.torvelia.photato.dto;

public class Data {
}
