package com.ralnevio.documentreader.api.completions;

/**
 * Receives the processing video; no line calls a member of it.
 */
public interface IVideoEncoderCompletion {
}
