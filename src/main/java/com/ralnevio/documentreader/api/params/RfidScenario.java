package com.ralnevio.documentreader.api.params;

/**
 * The data groups to read from the chip; no line reads a member of it.
 */
public class RfidScenario {
}
