/*
 * Stand-in for the Facebook SDK's Graph result that holds a list in "data".
 */
package com.facebook.model;

public interface GraphMultiResult extends GraphObject
{
    GraphObjectList<GraphObject> getData();
}
