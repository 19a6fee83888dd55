/*
 * Declares an empty model class with no fields or behaviour.
 */
package com.lantavio.webcardio.ui.models;

public class PatchItem
{
}
