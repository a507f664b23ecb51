/*
 * Declares a single operation that returns a component's name.
 */
package com.example.uihide.api;

public interface MyPluginComponent
{
    String getName();
}
