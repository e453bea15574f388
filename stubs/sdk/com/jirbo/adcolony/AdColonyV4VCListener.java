/*
 * Stand-in for AdColony's listener of rewarded (V4VC) video results.
 */
package com.jirbo.adcolony;

public interface AdColonyV4VCListener
{
    void onV4VCResult(boolean success, String name, int amount);
}
