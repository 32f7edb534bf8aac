/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. No MediaPipe runtime is part
 * of this build: the running mode is only recorded in the task options.
 */
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    IMAGE
}
