/*
 * Declares an empty class with no fields or methods.
 */
package com.galtetia.premium.content;

public class FacebookLoginHelper
{
}
