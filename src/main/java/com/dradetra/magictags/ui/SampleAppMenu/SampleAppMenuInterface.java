/*
 * Contract for handlers that receive numeric menu command identifiers.
 */
package com.dradetra.magictags.ui.SampleAppMenu;

public interface SampleAppMenuInterface
{
    boolean menuProcess(int command);
}
