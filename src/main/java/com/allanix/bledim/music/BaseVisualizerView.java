package com.allanix.bledim.music;

/**
 * Only the type of an unused field of MusicDialogFragment; the microphone dialog draws its bars
 * with recoding.VisualizerView.
 */
public class BaseVisualizerView {
}
