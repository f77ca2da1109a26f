/*
 * Adds nothing to MainActivityBase; all behavior comes from it.
 */
package com.obsatro.mydrive.gui.activities;

public class MainActivity extends MainActivityBase
{
}
