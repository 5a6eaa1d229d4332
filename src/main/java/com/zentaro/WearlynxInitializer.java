/*
 * Provides a non-instantiable holder whose static initialization entry ignores both arguments.
 */
package com.zentaro;

import android.app.Application;

public class WearlynxInitializer
{
    private WearlynxInitializer() { }

    public static void initializeWearlynxSDK(Application application, Class listenerClass)
    {
    }
}
