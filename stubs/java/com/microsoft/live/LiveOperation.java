package com.microsoft.live;

/**
 * Stand-in for the Live SDK's record of one call, handed to its listener.
 */
public class LiveOperation {
}
