/*
 * Returns the fixed name "myPluginComponent" through the component interface.
 */
package com.example.uihide.impl;

import com.example.uihide.api.MyPluginComponent;

public class MyPluginComponentImpl implements MyPluginComponent
{
    public String getName()
    {
        return "myPluginComponent";
    }
}
