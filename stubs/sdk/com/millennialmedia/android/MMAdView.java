/*
 * Stand-in for Millennial Media's ad view, an ad service: conversion tracking is recorded and
 * logged, not sent.
 */
package com.millennialmedia.android;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MMAdView
{
    /** The goal ids whose conversion tracking was started. */
    public static final List<String> ms_trackedGoalIds = new CopyOnWriteArrayList<String>();

    public static void startConversionTrackerWithGoalId(Context context, String goalId)
    {
        Log.i("MMAdView", "conversion tracker " + goalId);
        ms_trackedGoalIds.add(goalId);
    }
}
