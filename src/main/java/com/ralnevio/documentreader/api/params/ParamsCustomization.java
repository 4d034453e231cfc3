package com.ralnevio.documentreader.api.params;

/**
 * Customization of the SDK's screens; no line reads a member of it.
 */
public class ParamsCustomization {
}
