/*
 * Declares an empty Teacher type with no fields or methods.
 */
package com.altelix.aikanbaobei.models;

public class Teacher {
}
