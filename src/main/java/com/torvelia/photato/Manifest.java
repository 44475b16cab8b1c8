/*
 * Holds the name of this app's C2D_MESSAGE permission.
 */
package com.torvelia.photato;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.torvelia.photato.permission.C2D_MESSAGE";
    }
}
